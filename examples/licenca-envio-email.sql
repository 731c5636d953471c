-- Scheduled licence e-mailing, over examples/licencas.sql: the installation's additional fields the job checks
-- for, the nature of contract 410 (terms in days: 30 normal, 10 when in debt), result centre 20 (AD_SKJV S) with its
-- APOIO user, the partner's contact that receives licences, an overdue title of partner 400, and the parameters.
ALTER TABLE TGFCTT ADD COLUMN AD_ENVIARLICENCA VARCHAR2(1);
ALTER TABLE TSICUS ADD COLUMN AD_SKJV VARCHAR2(1);
ALTER TABLE TSIUSU ADD COLUMN AD_CARGO VARCHAR2(20);
ALTER TABLE TGFNAT ADD COLUMN AD_EXPLICNORMAL NUMBER(5);
ALTER TABLE TGFNAT ADD COLUMN AD_EXPLICINAD NUMBER(5);
ALTER TABLE TGFNAT ADD COLUMN AD_EXPLICHINAD NUMBER(5);
ALTER TABLE TGFNAT ADD COLUMN AD_EXPLICBON NUMBER(5);
INSERT INTO TGFNAT (CODNAT, DESCRNAT, AD_EXPLICNORMAL, AD_EXPLICINAD, AD_EXPLICHINAD, AD_EXPLICBON) VALUES (4100, 'LICENÇAS', 30, 10, 20, 15);
INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS, AD_SKJV) VALUES (20, 'SUPORTE', 'S');
INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODCENCUSPAD, EMAIL, AD_CARGO) VALUES (40, 'APOIO SUPORTE', 20, 'apoio@example.com', 'APOIO');
INSERT INTO TGFCTT (CODPARC, CODCONTATO, NOMECONTATO, EMAIL, AD_ENVIARLICENCA) VALUES (400, 1, 'TI', 'ti@software.example.com', 'S');
INSERT INTO TGFFIN (NUFIN, CODPARC, RECDESP, DTVENC, VLRDESDOB, CODNAT) VALUES (4500, 400, 1, TRUNC(SYSDATE) - 30, 1200, 4100);
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('integracao.sas', 0, 'L', 'S');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('os.ativa.envio.licenca.automatico.email', 0, 'L', 'S');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.qtde.dias.futuro.expiracao.licencas', 0, 'I', 15);
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.meses.retroagir.atrasos', 0, 'I', 6);
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.modelo.email.envio.licenca.meldaria', 0, 'T', 'Licença do sistema de $nomeparc, válida até $dtvencto.');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.modelo.email.envio.licenca.jiva', 0, 'T', 'Licença Jiva de $nomeparc.');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.agendamento.envio.licenca.email', 0, 'T', '&86400000');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.lista.naturezas.para.inadimplencia.licencas', 0, 'T', '4100');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.lista.ocorrencias.bonificacao.negociacao.futura', 0, 'T', '9');
