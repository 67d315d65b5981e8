-- Table PROD.DWH.CUSTOMERS of the Snowflake stand-in, which keeps it in the target's H2 database as schema PROD_DWH.
CREATE SCHEMA prod_dwh;
CREATE TABLE prod_dwh.customers (id INT PRIMARY KEY, name VARCHAR(40), city VARCHAR(40), sqdv_load_ts TIMESTAMP);
INSERT INTO prod_dwh.customers VALUES (1, 'Anna Berg', 'Hamburg', NOW()), (2, 'Ben Kurz', 'Berlin', NOW()), (3, 'Carla Neu', 'Bremen', NOW()), (4, 'Dirk Vogt', 'Kiel', NOW());
