-- Execution summary of the pre-sale (GerenciaPreVenda.getResumoExecucaoPreVenda): per phase service of the pre-sale
-- methodology and month (PERIODO YYYYMM) of its end, the finished phases of the sellers' pre-sale OS: how many, their
-- value and the mean days from the call. :CODSERV / :CODPROD 0 mean every service / product.
SELECT X.PERIODO,
       X.SERVICO,
       COUNT(1) AS QUANTIDADE,
       SUM(X.VALOR) AS VALOR,
       AVG(X.PRAZO) AS PRAZO_MEDIO
  FROM (SELECT /*ORACLE TO_CHAR(TCSITE.TERMEXEC, 'YYYYMM') */ /*SQLSERVER CONVERT(VARCHAR(6), TCSITE.TERMEXEC, 112) */ AS PERIODO,
               nullValue(TCSITE.CODSERVRAIZ, TCSITE.CODSERV) AS SERVICO,
               nullValue(TCSITE.VLRCOBRADO, 0) AS VALOR,
               onlyDate(TCSITE.TERMEXEC) - onlyDate(TCSOSE.DHCHAMADA) AS PRAZO
          FROM TCSITE TCSITE, TCSOSE TCSOSE ${tabelas.adicionais}
         WHERE TCSITE.NUMOS = TCSOSE.NUMOS
           AND TCSOSE.TIPO = 'P'
           AND TCSITE.TERMEXEC IS NOT NULL
           AND onlyDate(TCSITE.TERMEXEC) BETWEEN :DTINI AND :DTFIN
           AND nullValue(TCSITE.CODSERVRAIZ, TCSITE.CODSERV) IN (${servicos.metodologia.prevenda})
           AND TCSOSE.CODVEND IN (${lista.vendedores})
           AND (:CODSERV = 0 OR nullValue(TCSITE.CODSERVRAIZ, TCSITE.CODSERV) = :CODSERV)
           AND (:CODPROD = 0 OR TCSITE.CODPROD = :CODPROD)
           ${filtro.personalizado}) X
 GROUP BY X.PERIODO, X.SERVICO
 ORDER BY X.SERVICO, X.PERIODO
