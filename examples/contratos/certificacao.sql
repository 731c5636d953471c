-- Certification rules of the OS pre-billing grids (J52), after contratos.sql: user 11 is denied partner 200 on the notes,
-- so the pre-billing grid leaves out the items of OS 901 and 910 (notes of partner 200) and keeps OS without a note;
-- the authorisation grid keeps only the items of OS whose note passes (900).
INSERT INTO TSIRCE (CODUSU, INSTANCIA, CAMPO, CODIGO, PERMITIDO) VALUES (11, 'Parceiro', 'CODPARC', 200, 'N');
