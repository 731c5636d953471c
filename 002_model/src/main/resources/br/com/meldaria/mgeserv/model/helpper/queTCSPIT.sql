SELECT PIT.CODPROD,
       PIT.QUANTIDADE,
       CASE WHEN NVL(PIT.VLRIGUALPARC, 'N') = 'N' THEN PIT.VALOR
            ELSE (SELECT SUM(PRE.VALOR)
                    FROM TCSPRE PRE
                   WHERE PRE.NUMCONTRATO = PIT.NUMCONTRATO
                     AND PRE.REFERENCIA = (SELECT MAX(P2.REFERENCIA)
                                             FROM TCSPRE P2
                                            WHERE P2.NUMCONTRATO = PRE.NUMCONTRATO
                                              AND P2.CODPROD = PRE.CODPROD
                                              AND P2.REFERENCIA <= :DTREFERENCIA))
       END AS VALOR
  FROM TCSPIT PIT
 WHERE PIT.NUMCONTRATO = :NUMCONTRATO
   AND PIT.SEQUENCIA = :SEQUENCIA
 ORDER BY PIT.CODPROD
