-- Data dictionary rows (dd.Campo) that the screens' CRUD listeners look up in the metadata: the status of a signed
-- document (Executadas screen of OS items, J32) and the billing reference and provisions of a contract (J49).
INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME, DESCRICAO, VISIVEL) VALUES (1, 'TSIDAS', 'STATUS', 'Situação da assinatura', 'N');
INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME, DESCRICAO, VISIVEL) VALUES (2, 'TCSCON', 'REFERENCIA', 'Referência', 'N');
INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME, DESCRICAO, VISIVEL) VALUES (3, 'TCSCON', 'QTDPREV', 'Provisões', 'S');
INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME, DESCRICAO, VISIVEL) VALUES (4, 'TCSCON', 'QTDGERARPREV', 'Provisões a gerar', 'S');
