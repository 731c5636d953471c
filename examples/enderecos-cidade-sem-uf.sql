-- A city registered without its state: the city check stops with SVC_E00060.
INSERT INTO TSICID (CODCID, NOMECID) VALUES (13, 'SEM ESTADO');
