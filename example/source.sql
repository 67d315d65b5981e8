CREATE SCHEMA crm;
CREATE TABLE crm.customers (id INT PRIMARY KEY, name VARCHAR(40), city VARCHAR(40));
INSERT INTO crm.customers VALUES (1, 'Anna Berg', 'Hamburg'), (2, 'Ben Kurz', 'Berlin');
