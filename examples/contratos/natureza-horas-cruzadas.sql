-- Nature of the cross-hours notes (parameter mge.os.natureza.horas.cruzadas).
UPDATE TSIPAR SET INTEIRO = 9 WHERE CHAVE = 'mge.os.natureza.horas.cruzadas';
