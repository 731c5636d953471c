-- Certification rules of the commission grid, after comissao-os.sql: executor 40 works in result centre 10100 and
-- executor 41 in 10200, and seller 31 (executor 41) gets a November index, so the grid of OS 3001 holds items 1, 2 and 3;
-- user 42 is denied 10100, so 42's grid leaves out executor 40's items 1 and 2.
UPDATE TSIUSU SET CODCENCUSPAD = 10100 WHERE CODUSU = 40;
UPDATE TSIUSU SET CODCENCUSPAD = 10200 WHERE CODUSU = 41;
INSERT INTO TCSIE (REFERENCIA, CODVEND, CODUSU, INDICE1, INDICE2, INDICE3) VALUES (DATE '2026-11-01', 31, 41, 100, 1, 1);
INSERT INTO TSIRCE (CODUSU, INSTANCIA, CAMPO, CODIGO, PERMITIDO) VALUES (42, 'Centro de Resultado', 'CODCENCUSPAD', 10100, 'N');
