-- Project-object table of an installation (see mgeserv-entities.xml beside this file).
CREATE TABLE FURO (
    CODPROJ NUMBER(10) NOT NULL,
    IDLINHA VARCHAR2(60) NOT NULL,
    IDLINHAPAI VARCHAR2(60),
    DESCRICAO VARCHAR2(100),
    PRIMARY KEY (CODPROJ, IDLINHA)
);
