-- OS templates: a user group allowed to use templates.
INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (1, 'SUPORTE N1');
