-- Import of os_*.xml files: run after os-cadastros.sql and os-dados.sql. The import folder is a
-- setting: this file points it at target/importacao-os under the working folder (copy
-- examples/importador-os/*.xml there).
INSERT INTO TGFNAT (CODNAT, DESCRNAT, AD_CODPROD) VALUES (10, 'SUPORTE', 2000);
INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (11, 'SEM PRODUTO');
UPDATE TCSCON SET EQUIPAMENTO = 'IMPRESSORA-01', CODNAT = 10 WHERE NUMCONTRATO = 100;
UPDATE TCSCON SET EQUIPAMENTO = 'SERVIDOR-02', CODNAT = 11 WHERE NUMCONTRATO = 101;
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('os.ativa.importador.os', 0, 'L', 'S');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.pasta.importacao.os', 0, 'T', 'target/importacao-os');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.email.notificacao.importacao.os', 0, 'T', 'suporte@example.com');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.cod.executante.importacao.os', 0, 'I', 10);
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.cod.responsavel.importacao.os', 0, 'I', 11);
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.cod.atendente.importacao.os', 0, 'I', 11);
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.cod.motivo.importacao.os', 0, 'I', 1);
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.cod.status.importacao.os', 0, 'I', 0);
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('core.usuario.convidado', 0, 'I', 0);
