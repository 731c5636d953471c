-- Pre-sales: pre-sale OS 2000 and 2001 (TIPO P) of partner 2, effort expectations, a priced simulation of OS 2000.
INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (2, 'Prospect Indústria');
INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (3010000, 'Receita de serviços');
INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (3020000, 'Receita de licenças');
INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD) VALUES (700, 'Implantação', 'S');
INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD) VALUES (701, 'Licença de uso', 'R');
INSERT INTO TCSEPV (CODEPV, DESCRICAO, PERCPRO) VALUES (1, 'Prospecção', 10);
INSERT INTO TCSEPV (CODEPV, DESCRICAO, PERCPRO) VALUES (2, 'Negociação', 60);
INSERT INTO TCSOSE (NUMOS, CODPARC, DHCHAMADA, SITUACAO, TIPO, CODVEND) VALUES (2000, 2, TIMESTAMP '2026-12-01 09:00:00', 'A', 'P', 1);
INSERT INTO TCSOSE (NUMOS, CODPARC, DHCHAMADA, SITUACAO, TIPO, CODVEND) VALUES (2001, 2, TIMESTAMP '2026-12-02 09:00:00', 'A', 'P', 1);
INSERT INTO TCSPRN (NUMOS, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, CODNAT) VALUES (2000, 1, 700, 10, 150, 1500, 3010000);
INSERT INTO TCSPRN (NUMOS, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, CODNAT) VALUES (2000, 2, 701, 1, 5000, 5000, 3020000);
INSERT INTO TCSRPN (NUMOS, SEQUENCIA, CODNAT, VALOR) VALUES (2000, 1, 3010000, 1500);
INSERT INTO TCSRPN (NUMOS, SEQUENCIA, CODNAT, VALOR) VALUES (2000, 2, 3020000, 5000);
INSERT INTO TCSFOS (NUMOS, CODFLD) VALUES (2000, 7);
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, TEXTO) VALUES ('mgeos.fluxos.que.geram.cenarios', 0, 'Fluxos de diagnóstico que geram cenários', 'T', '5, 7');
-- Commercial proposals: proposal 1 of OS 2000 (the schema's trigger keeps the mirror of its diagnostic); reports of negotiation type 1 / cost centre 110.
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, TEXTO) VALUES ('mgeos.procedure.validacao.negociacao', 0, 'Procedure de validação da negociação (nenhuma)', 'T', ' ');
INSERT INTO TCSTPN (CODTPN, DESCRICAO) VALUES (1, 'Venda consultiva');
INSERT INTO TSIRFE (NURFE, DESCRICAO) VALUES (10, 'Modelo de proposta');
INSERT INTO TSIRFE (NURFE, DESCRICAO) VALUES (11, 'Folha de rosto');
INSERT INTO TCSCRN (CODTPN, CODCENCUS, NURFE, NURFEFR) VALUES (1, 110, 10, 11);
INSERT INTO TCSPNP (NUMOS, SEQPROPOSTA, DESCRPROPOSTA) VALUES (2000, 1, 'Proposta inicial');
-- Price simulation: table 0 prices, the models folder (scripts/propostaComercial.bsh), users 20 (seller 1) and 21 (seller 2).
INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 0, DATE '2026-01-01');
INSERT INTO TGFEXC (NUTAB, CODPROD, VLRVENDA) VALUES (1, 700, 180);
INSERT INTO TGFEXC (NUTAB, CODPROD, VLRVENDA) VALUES (1, 701, 5000);
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, TEXTO) VALUES ('os.diretorio.modelos', 0, 'Pasta de modelos', 'T', 'examples/modelos');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, TEXTO) VALUES ('serv.os.sql.buscar.produtos.diagnostico.prevenda', 0, 'Produtos do diagnóstico da pré-venda', 'T', 'SELECT CODPROD, 2 AS QTDNEG, 3010000 AS CODNAT FROM TGFPRO WHERE CODPROD = 700 AND EXISTS (SELECT 1 FROM TCSOSE WHERE NUMOS = :NUMOS)');
INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP) VALUES (0, 'SUP', 1);
INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODVEND) VALUES (20, 'GERENTE', 1);
INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODVEND) VALUES (21, 'OUTRO', 2);
-- Scenario procedure: called after each scenario with the OS and the round; answers the next scenario's name (none after round 2).
CREATE ALIAS STP_CENARIOS_PREVENDA AS $$ String proximoCenario(int numOs, int vez) { return vez == 1 ? "com desconto" : null; } $$;
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, TEXTO) VALUES ('mgeos.nome.procedure.para.simulacao.cenarios.na.negociacao', 0, 'Procedure dos cenários da negociação', 'T', 'STP_CENARIOS_PREVENDA');
