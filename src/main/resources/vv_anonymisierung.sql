-- Expressions that replace columns in a stage load with -DdoAnonymize=Y; created in the stage database.
CREATE SCHEMA IF NOT EXISTS dws_konfig;
CREATE TABLE IF NOT EXISTS dws_konfig.vv_anonymisierung (
    schema_name VARCHAR(128) NOT NULL,
    tabellen_name VARCHAR(128) NOT NULL,
    spalten_name VARCHAR(128) NOT NULL,
    ausdruck VARCHAR(4000) NOT NULL,
    PRIMARY KEY (schema_name, tabellen_name, spalten_name)
);
