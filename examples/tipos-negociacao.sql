-- Pre-sale negotiation types.
INSERT INTO TCSTPN (CODTPN, DESCRICAO) VALUES (1, 'Venda consultiva');
INSERT INTO TCSTPN (CODTPN, DESCRICAO) VALUES (2, 'Atualização de versão');
INSERT INTO TCSTPN (CODTPN, DESCRICAO) VALUES (3, 'Migração de dados');
