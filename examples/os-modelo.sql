-- OS templates (J20): a user group allowed to use templates.
INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (1, 'SUPORTE N1');
