-- Expense configuration of the OS timesheet: "CODTIPOPER:CODTIPTIT:CODNAT" entries.
INSERT INTO TGFTOP (CODTIPOPER, DESCROPER) VALUES (1100, 'Despesa de viagem');
INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT) VALUES (5, 'Reembolso');
INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (30101, 'Alimentação');
INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (30102, 'Combustível');
INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (30103, 'Hospedagem');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, TEXTO) VALUES ('SERVCONFGAPONTA', 0, 'Configuração de apontamentos', 'T', '1100:5:30101,1100:5:30102');
-- One expense of OS 99 already entered (meal), one of another nature that is not configured.
INSERT INTO TGFFIN (NUFIN, NUMOS, DTNEG, RECDESP, PROVISAO, CODNAT, CODTIPOPER, CODTIPTIT, NUMNOTA, HISTORICO, VLRDESDOB) VALUES (1, 99, DATE '2026-03-01', -1, 'S', 30101, 1100, 5, 123, 'Almoço equipe', 85.50);
INSERT INTO TGFFIN (NUFIN, NUMOS, DTNEG, RECDESP, PROVISAO, CODNAT, CODTIPOPER, CODTIPTIT, NUMNOTA, HISTORICO, VLRDESDOB) VALUES (2, 99, DATE '2026-03-01', -1, 'S', 30103, 1100, 5, 124, 'Hotel', 200);
-- OS timesheet settings: product and service of the timesheet items, occurrence reasons.
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, INTEIRO) VALUES ('SERVCODPRDAPT', 0, 'Produto do apontamento', 'I', 900);
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, INTEIRO) VALUES ('SERVCODSERAPT', 0, 'Serviço do apontamento', 'I', 901);
INSERT INTO TCSOOS (CODOCOROS, DESCROCOROS) VALUES (1, '10 - Chuva');
INSERT INTO TCSOOS (CODOCOROS, DESCROCOROS) VALUES (2, '2 - Atendimento normal');
INSERT INTO TCSOOS (CODOCOROS, DESCROCOROS) VALUES (3, 'Deslocamento');
-- OS numbering of company 1 (automatic).
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, INTEIRO) VALUES ('os.empresa.numeracao', 0, 'Empresa da numeração de OS', 'I', 1);
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, LOGICO) VALUES ('os.numeracao.negativa', 0, 'Numeração negativa de OS', 'L', 'N');
INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, ULTCOD, AUTOMATICO) VALUES ('TCSOSE', 1, ' ', 0, 'S');
-- OS item settings the OS item listener reads.
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, LOGICO) VALUES ('os.aceita.multiplos.produtos', 0, 'Aceita múltiplos produtos na OS', 'L', 'S');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, LOGICO) VALUES ('os.usa.interface.web', 0, 'Usa interface web', 'L', 'N');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, LOGICO) VALUES ('os.gerente.altera.subos', 0, 'Gerente altera sub-OS', 'L', 'N');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, LOGICO) VALUES ('usa.produto.negociacao.prevenda', 0, 'Produto por negociação de pré-venda', 'L', 'N');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, TEXTO) VALUES ('os.lista.motivos.nao.ponto', 0, 'Motivos que não geram ponto', 'T', '1');
