-- Certification rules of the OS calendar, after agendamentos.sql: the OS of the appointments belong to result
-- centres 1 (901, 905, 906), 2 (902) and 3 (903); user 30 is allowed centre 3, and with os.filtra.os.centralcertif on,
-- 30's calendar also shows the appointments of the OS of that centre (903, of user 32).
INSERT INTO TCSOSE (NUMOS, CODCENCUS) VALUES (901, 1);
INSERT INTO TCSOSE (NUMOS, CODCENCUS) VALUES (902, 2);
INSERT INTO TCSOSE (NUMOS, CODCENCUS) VALUES (903, 3);
INSERT INTO TCSOSE (NUMOS, CODCENCUS) VALUES (905, 1);
INSERT INTO TCSOSE (NUMOS, CODCENCUS) VALUES (906, 1);
INSERT INTO TSIRCE (CODUSU, INSTANCIA, CAMPO, CODIGO, PERMITIDO) VALUES (30, 'Centro de Resultado', 'CODCENCUS', 3, 'S');
UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'os.filtra.os.centralcertif';
