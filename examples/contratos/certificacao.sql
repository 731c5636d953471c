-- Certification rules of the OS pre-billing grids and the billing grid, after contratos.sql: user 11 is denied
-- partner 200 on the notes, so the pre-billing grid leaves out the items of OS 910 (note 2010 of partner 200) and keeps
-- OS without a note, the authorisation grid keeps only the items of OS whose note passes (900), and the billing grid
-- of services leaves out note 2001.
INSERT INTO TSIRCE (CODUSU, INSTANCIA, CAMPO, CODIGO, PERMITIDO) VALUES (11, 'Parceiro', 'CODPARC', 200, 'N');
