-- Data dictionary rows (dd.Campo) that the screens' CRUD listeners look up in the metadata: the status of a signed
-- document (Executadas screen of OS items) and the billing reference and provisions of a contract.
INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME, VISIVEL) VALUES (1, 'TSIDAS', 'STATUS', 'N');
INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME, VISIVEL) VALUES (2, 'TCSCON', 'REFERENCIA', 'N');
INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME, VISIVEL) VALUES (3, 'TCSCON', 'QTDPREV', 'S');
INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME, VISIVEL) VALUES (4, 'TCSCON', 'QTDGERARPREV', 'S');
