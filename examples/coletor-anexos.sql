-- Expired attachments, dates relative to today: 1 and 2 (types W and J) expired and are collected; 3 expires
-- today, 4 never expires, 5 is of type O (not collected), 6 expires later.
INSERT INTO TSIATA (CODATA, TIPO, DESCRICAO, ARQUIVO, DTEXPIRA) VALUES (1, 'W', 'Relatório web', 'relatorio.pdf', TRUNC(SYSDATE) - 7);
INSERT INTO TSIATA (CODATA, TIPO, DESCRICAO, ARQUIVO, DTEXPIRA) VALUES (2, 'J', 'Planilha', 'dados.xls', TRUNC(SYSDATE) - 17);
INSERT INTO TSIATA (CODATA, TIPO, DESCRICAO, ARQUIVO, DTEXPIRA) VALUES (3, 'W', 'Expira hoje', 'hoje.pdf', TRUNC(SYSDATE));
INSERT INTO TSIATA (CODATA, TIPO, DESCRICAO, ARQUIVO) VALUES (4, 'W', 'Sem validade', 'sempre.pdf');
INSERT INTO TSIATA (CODATA, TIPO, DESCRICAO, ARQUIVO, DTEXPIRA) VALUES (5, 'O', 'Anexo da OS', 'foto.jpg', TRUNC(SYSDATE) - 16);
INSERT INTO TSIATA (CODATA, TIPO, DESCRICAO, ARQUIVO, DTEXPIRA) VALUES (6, 'J', 'Futuro', 'futuro.xls', TRUNC(SYSDATE) + 45);
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('os.agendamento.coleta.anexo', 0, 'T', '&3600000');
