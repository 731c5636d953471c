-- Saved filters of the OS form (FilterDelegate), after bmp-legado.sql: user 10 has two filters on form OrdemServico,
-- "Pendentes" (no variable) and "Do parceiro" (variables :CODPARC and :SIT, given by the form or by the user).
INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('OrdemServico', 'F', 10,
'<filtros><filtro nome="Pendentes" expressao="this.SITUACAO = ''P''"/><filtro nome="Do parceiro" expressao="this.CODPARC = :CODPARC AND this.SITUACAO = :SIT"/></filtros>');
