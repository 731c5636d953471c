-- Login-screen banners: three banners of the Meldaria line (images under examples/repositorio/banners;
-- the one without order goes last) and one Jiva banner whose image has the wrong size; the FTP settings of both
-- lines point at a local FTP server on port 2121.
INSERT INTO TCSBNL (NUARQUIVO, NOMEARQ, URL, TEMPO, ORDEM, EVO) VALUES (1, 'Repo://banners/banner-promocao.png', 'https://example.com/promocao', 10, 0, 'N');
INSERT INTO TCSBNL (NUARQUIVO, NOMEARQ, URL, TEMPO, ORDEM, EVO) VALUES (2, 'Repo://banners/banner-natal.png', 'https://example.com/natal', 8, 1, 'N');
INSERT INTO TCSBNL (NUARQUIVO, NOMEARQ, URL, TEMPO, ORDEM, EVO) VALUES (3, 'banners/banner-evo.png', 'https://example.com/evo', 12, 2, 'S');
INSERT INTO TCSBNJ (NUARQUIVO, NOMEARQ, URL, TEMPO, ORDEM, EVO) VALUES (1, 'Repo://banners/banner-pequeno.png', 'https://example.com/jiva', 5, 1, 'N');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('mge.os.config.ftp.banner', 0, 'T', 'localhost:2121/banners;banner;senha');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('mge.os.config.ftp.banner.jiva', 0, 'T', 'localhost:2121/jiva;banner;senha');
