-- External OS portal settings: call origins (the typed parameters the screen saves ship with the schema).
INSERT INTO TCSOAT (CODOAT, DESCROAT) VALUES (1, 'TELEFONE');
INSERT INTO TCSOAT (CODOAT, DESCROAT) VALUES (2, 'PORTAL DO CLIENTE');
