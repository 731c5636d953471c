-- Formula of the sample collection service: each sample collected bills one collection, plus one
-- "Sondagem rotativa" metre per metre of depth sampled.
INSERT INTO TCSFOR (TIPFORM, CODFORM, DESCRFORM, FORMULA) VALUES ('A', 1, 'Coletas por amostra',
 'if (entrada.amostra == null) { resultado.ignorar = true; } else { resultado.addServico(entrada.servico, entrada.amostra.length); double m = 0; for (int i = 0; i < entrada.amostra.length; i++) { m += entrada.amostra[i].profFinal - entrada.amostra[i].profInicial; } resultado.addServico(900, m); }');
UPDATE TGFPRO SET CODFORMAPONTA = 1 WHERE CODPROD = 901;
