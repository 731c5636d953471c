-- Lab sample statuses and analysis results received by POP3 e-mail. The mailbox is a local
-- served mail server (POP3 on port 110, SMTP on port 25 of this machine; user lab, password senha,
-- kept in Base64 as the code reads it). Project 900 (LAB1) has samples AM-001 and AM-002; its
-- coordinator (user 20) is notified of each run, with user 21 (os.lista.email.usuario) in copy.
INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, ABREVIATURA, CODUSURESP) VALUES (900, 'MONITORAMENTO AMBIENTAL', 'LAB1', 20);
INSERT INTO TSIUSU (CODUSU, NOMEUSU, EMAIL) VALUES (20, 'COORDENADOR', 'coordenador@localhost');
INSERT INTO TSIUSU (CODUSU, NOMEUSU, EMAIL) VALUES (21, 'GERENTE', 'gerente@localhost');
INSERT INTO TAPMAP (NUAPONTA, CODPROJ) VALUES (1, 900);
INSERT INTO TAPAMO (NUAMOSTRA, CODPROJ, IDAMOSTRA) VALUES (1, 900, 'AM-001');
INSERT INTO TAPAMO (NUAMOSTRA, CODPROJ, IDAMOSTRA) VALUES (2, 900, 'AM-002');
INSERT INTO TAPCAM (NUAMOSTRA, NUAPONTA, NUMITEM, IDAMOSTRA) VALUES (1, 1, 1, 'AM-001');
INSERT INTO TAPCAM (NUAMOSTRA, NUAPONTA, NUMITEM, IDAMOSTRA) VALUES (2, 1, 1, 'AM-002');
INSERT INTO TAPCLC (CODCLC, SIGLA, DESCRICAO) VALUES (1, 'PB', 'Chumbo');
INSERT INTO TAPCLC (CODCLC, SIGLA, DESCRICAO) VALUES (2, 'ZN', 'Zinco');
INSERT INTO TAPCLC (CODCLC, SIGLA, DESCRICAO) VALUES (3, 'PH', 'pH');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('os.usa.apontamento.brain', 0, 'L', 'S');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.nome.usuario.pop3', 0, 'T', 'lab');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.senha.usuario.pop3', 0, 'T', 'c2VuaGE=');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.endereco.servidor.pop3', 0, 'T', 'localhost');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('servidor.smtp.geral', 0, 'T', 'localhost');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.tipo.auth.smtp', 0, 'T', 'N');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.tipo.endemail.smtp', 0, 'T', 'mgeserv@localhost');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.endereco.email.erro.smtp', 0, 'T', 'suporte@localhost');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.lista.email.usuario', 0, 'T', '21:A');
