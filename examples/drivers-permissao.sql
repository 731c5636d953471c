-- ProjetoTest: user 73 may create projects (without this the driver stops with SVC_E00837).
INSERT INTO TDDPER (IDACESSO, CODUSU, ACESSO) VALUES ('br.com.meldaria.os.cad.novoProjeto', 73, 'I,A,E');
