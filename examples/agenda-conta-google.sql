-- User 31's agenda is synchronised with a Google account, user 30's with an Office 365 one, into their
-- calendars named 'Meldaria-W'; their visit, training and daily meeting are marked for synchronisation. User 32's
-- access expired on 31/01/2026, so the account of 32 is not synchronised.
INSERT INTO TCSCSA (CODUSU, CONTASINCAGENDA, SINCAGENDA, TOKEN) VALUES (31, 'bruno@example.com', 'G', 'token-31');
INSERT INTO TCSCSA (CODUSU, CONTASINCAGENDA, SINCAGENDA, TOKEN) VALUES (30, 'ana@example.com', 'O', 'token-30');
INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, EMAIL, DTLIMACESSO) VALUES (32, 'CARLOS', 1, 'carlos@example.com', DATE '2026-01-31');
INSERT INTO TCSCSA (CODUSU, CONTASINCAGENDA, SINCAGENDA, TOKEN) VALUES (32, 'carlos@example.com', 'G', 'token-32');
UPDATE TCSEAG SET SINCRONIZAR = 'S' WHERE NUEVENTO IN (1, 2, 4);
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('mge.os.nome.padrao.agenda.sinc', 0, 'T', 'Meldaria-W');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('mge.msagenda.app.id', 0, 'T', 'app-mgeserv');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('mge.msagenda.secrets', 0, 'T', 'segredo-mgeserv');
