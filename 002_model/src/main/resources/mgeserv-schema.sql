-- Tables of mgeserv (H2 in Oracle mode). Statements end with ";" at line end.
-- Each CREATE TABLE (or VIEW, SEQUENCE, ALIAS) runs when that object is missing; the statements after it
-- (indexes, seed rows) up to the next such CREATE run together with it. Append new tables at the end, one
-- block per table.
-- Pre-sale negotiation types (TipoNegociacaoPreVendaSP).
CREATE TABLE TCSTPN (
    CODTPN NUMBER(10) NOT NULL PRIMARY KEY,
    DESCRICAO VARCHAR2(100)
);
-- Product groups; PERCMETA is the group's share of its parent's goal (GrupoProdutoServicoSP).
CREATE TABLE TGFGRU (
    CODGRUPOPROD NUMBER(10) NOT NULL PRIMARY KEY,
    DESCRGRUPOPROD VARCHAR2(100),
    CODGRUPAI NUMBER(10),
    ANALITICO VARCHAR2(1) DEFAULT 'S',
    PERCMETA NUMBER(10,2)
);
