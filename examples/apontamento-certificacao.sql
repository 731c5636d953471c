-- Certification rules of the field timesheets, after apontamento-campo.sql: user 10 is denied project 1003, so
-- the movement listener refuses 10's movements on it and 10's movement searches leave out movement 9003 (of user 11).
INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, ABREVIATURA, ANALITICO, ATIVO) VALUES (1003, 'Sondagem restrita', 'RESTR', 'S', 'S');
INSERT INTO TAPMAP (NUAPONTA, CODPROJ, DHMOV, HRINICIAL, HRFINAL, STATUS, CODUSU) VALUES (9003, 1003, TIMESTAMP '2026-03-02 00:00:00', 800, 1200, 'F', 11);
INSERT INTO TSIRCE (CODUSU, INSTANCIA, CAMPO, CODIGO, PERMITIDO) VALUES (10, 'PROJETO', 'CODPROJ', 1003, 'N');
