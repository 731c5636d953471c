-- Digital signature of OS items, over os-processos.sql: the partner's CNPJ and the partner user 11 (BRUNO) signs for.
UPDATE TGFPAR SET CGC_CPF = '12345678000190' WHERE CODPARC = 600;
INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF) VALUES (601, 'Meldaria Serviços', '98765432000110');
UPDATE TSIUSU SET CODPARC = 601 WHERE CODUSU = 11;
