-- J71: user 31's agenda is synchronised with a Google account (token given); user 30's account has no token yet.
INSERT INTO TCSCSA (CODUSU, CONTASINCAGENDA, SINCAGENDA, TOKEN) VALUES (31, 'bruno@example.com', 'G', 'token-31');
INSERT INTO TCSCSA (CODUSU, CONTASINCAGENDA, SINCAGENDA) VALUES (30, 'ana@example.com', 'G');
