-- External OS portal settings (J18): call origins and the typed parameters the screen saves.
INSERT INTO TCSOAT (CODOAT, DESCROAT) VALUES (1, 'TELEFONE');
INSERT INTO TCSOAT (CODOAT, DESCROAT) VALUES (2, 'PORTAL DO CLIENTE');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.servico', 0, 'Serviço da OS externa', 'mge.core', 'I');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.executante', 0, 'Executante da OS externa', 'mge.core', 'I');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.situacao.subos', 0, 'Situação da Sub-OS externa', 'mge.core', 'I');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.origem.atendimento', 0, 'Origem do atendimento', 'mge.core', 'I');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.tempo.atendimento', 0, 'Tempo de atendimento (min)', 'mge.core', 'I');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.descricao.os', 0, 'Descrição da OS', 'mge.core', 'T');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.autenticacao', 0, 'Autenticação', 'mge.core', 'T');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.validacao.filas', 0, 'Filas validadas', 'mge.core', 'T');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.validacao.servico', 0, 'Serviço de validação', 'mge.core', 'I');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.validacao.status.pendente', 0, 'Status pendente', 'mge.core', 'I');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.validacao.status.aceita', 0, 'Status aceita', 'mge.core', 'I');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.validacao.status.naoaceita', 0, 'Status não aceita', 'mge.core', 'I');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.validacao.dias.notificacao', 0, 'Dias para notificar', 'mge.core', 'I');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, MODULO, TIPO) VALUES ('serv.os.externa.validacao.texto.email', 0, 'Texto do e-mail', 'mge.core', 'T');
