-- Platform tables of the outgoing mail queue (entities MSDFilaMensagem, AnexoMensagem, AnexoPorMensagem).
CREATE TABLE TMDFMG (
    CODFILA NUMBER(10) NOT NULL PRIMARY KEY,
    CODCON NUMBER(10),
    CODMSG NUMBER(10),
    CODUSUREMET NUMBER(10),
    DTENTRADA TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    STATUS VARCHAR2(20),
    TIPOENVIO VARCHAR2(1),
    EMAIL VARCHAR2(4000),
    REMETENTE VARCHAR2(200),
    ASSUNTO VARCHAR2(400),
    MENSAGEM CLOB,
    MIMETYPE VARCHAR2(100),
    MAXTENTENVIO NUMBER(5),
    TENTENVIO NUMBER(5),
    ULTIMOERRO VARCHAR2(4000)
);
CREATE TABLE TMDAMG (
    NUANEXO NUMBER(10) NOT NULL PRIMARY KEY,
    NOMEARQUIVO VARCHAR2(400),
    TIPO VARCHAR2(200),
    CID VARCHAR2(200),
    ANEXO BLOB
);
CREATE TABLE TMDAXM (
    CODFILA NUMBER(10) NOT NULL,
    NUANEXO NUMBER(10) NOT NULL,
    PRIMARY KEY (CODFILA, NUANEXO)
);
-- Platform parameters (MGECoreParameter/ParameterUtils). CODUSU 0 holds the global value. TIPO says which
-- column holds the value: I INTEIRO, F NUMDEC, L LOGICO (S/N), D DATA, T TEXTO.
CREATE TABLE TSIPAR (
    CHAVE VARCHAR2(100) NOT NULL,
    CODUSU NUMBER(10) DEFAULT 0 NOT NULL,
    DESCRICAO VARCHAR2(400),
    MODULO VARCHAR2(40),
    CLASSE VARCHAR2(100),
    ABA VARCHAR2(100),
    TIPO VARCHAR2(1) DEFAULT 'T' NOT NULL,
    LOGICO VARCHAR2(1) DEFAULT 'N',
    INTEIRO NUMBER(20),
    NUMDEC NUMBER(20,6),
    DATA TIMESTAMP,
    TEXTO VARCHAR2(4000),
    PRIMARY KEY (CHAVE, CODUSU)
);
-- Platform holidays (FeriadoUtil). NACIONAL is the scope: I everywhere, N country (CODPAIS), E state (CODUF),
-- M city (CODCID). RECORRENTE S repeats every year on the day and month of DTFERIADO (stored in year 1900).
CREATE TABLE TSIFER (
    CODFER NUMBER(10) NOT NULL PRIMARY KEY,
    DESCRICAO VARCHAR2(100),
    DTFERIADO DATE NOT NULL,
    RECORRENTE VARCHAR2(1) DEFAULT 'N' NOT NULL,
    NACIONAL VARCHAR2(1) DEFAULT 'N' NOT NULL,
    CODPAIS NUMBER(10),
    CODUF NUMBER(10),
    CODCID NUMBER(10)
);
-- Platform access rights (MGEAuthorizationManager). One row per resource (IDACESSO) and user (CODUSU) or, with
-- CODUSU null, user group (CODGRUPO); ACESSO lists the actions allowed, comma-separated (I incluir, A alterar,
-- E excluir, or a routine's own action name). User 0 is the superuser and has every right.
CREATE TABLE TDDPER (
    IDACESSO VARCHAR2(200) NOT NULL,
    CODUSU NUMBER(10),
    CODGRUPO NUMBER(10),
    ACESSO VARCHAR2(400)
);
-- Platform certification rules (CentralCertificacaoUtils): user CODUSU is allowed (PERMITIDO S) or denied (N) the code
-- CODIGO of instance INSTANCIA (PROJETO, Centro de Resultado...; case ignored), whose code the tables that carry it hold
-- in column CAMPO. A user with no rule on an instance is unrestricted on it.
CREATE TABLE TSIRCE (
    CODUSU NUMBER(10) NOT NULL,
    INSTANCIA VARCHAR2(100) NOT NULL,
    CAMPO VARCHAR2(100) NOT NULL,
    CODIGO NUMBER(20) NOT NULL,
    PERMITIDO VARCHAR2(1) DEFAULT 'S' NOT NULL,
    PRIMARY KEY (CODUSU, INSTANCIA, CODIGO)
);
-- Platform table of named transaction locks (TXLock).
CREATE TABLE TSILCK (
    RECURSO VARCHAR2(400) NOT NULL PRIMARY KEY
);
-- Platform table of the per-user XML configurations (UserConfigXMLDocumentBuilder).
CREATE TABLE TSIUCX (
    CHAVE VARCHAR2(200) NOT NULL,
    CODUSU NUMBER(10) NOT NULL,
    CONFIG CLOB,
    DHALTER TIMESTAMP,
    PRIMARY KEY (CHAVE, CODUSU)
);
-- Platform table of the tax rows of note items (entity ImpostoItemNota; ImpostosHelpper).
CREATE TABLE TGFDIN (
    NUNOTA NUMBER(10) NOT NULL,
    SEQUENCIA NUMBER(10) NOT NULL,
    CODIMP NUMBER(5) NOT NULL,
    CODINC NUMBER(5) NOT NULL,
    CST NUMBER(5),
    VLRCONTABIL NUMBER(15,2),
    BASE NUMBER(15,2),
    BASERED NUMBER(15,2),
    ALIQUOTA NUMBER(10,4),
    VALOR NUMBER(15,2),
    DIGITADO VARCHAR2(1) DEFAULT 'N',
    PRIMARY KEY (NUNOTA, SEQUENCIA, CODIMP, CODINC)
);
-- Platform table of the alternative units of products (entity VolumeAlternativo; UnidadeProdutoUtils).
CREATE TABLE TGFVOA (
    CODPROD NUMBER(10) NOT NULL,
    CODVOL VARCHAR2(2) NOT NULL,
    CONTROLE VARCHAR2(20) DEFAULT ' ' NOT NULL,
    QUANTIDADE NUMBER(15,6),
    DIVIDEMULTIPLICA VARCHAR2(1) DEFAULT 'M',
    PRIMARY KEY (CODPROD, CODVOL, CONTROLE)
);
-- Platform system notices shown to users (entity AvisoSistema); DHCRIACAO in milliseconds, IMPORTANCIA 0 low, 1 medium, 2 high.
CREATE TABLE TSIAVI (
    NUAVISO NUMBER(10) NOT NULL PRIMARY KEY,
    TITULO VARCHAR2(200),
    DESCRICAO VARCHAR2(4000),
    CODUSU NUMBER(10),
    CODUSUREMETENTE NUMBER(10),
    TIPO VARCHAR2(1),
    IDENTIFICADOR VARCHAR2(100),
    IMPORTANCIA NUMBER(2),
    DHCRIACAO NUMBER(20)
);
-- Platform per-user configuration of a resource (entity ConfiguracaoRecurso): CONFIG holds an XML text, TIPO 'T' screen, 'F' filter.
CREATE TABLE TSICFG (
    CHAVE VARCHAR2(200) NOT NULL,
    TIPO VARCHAR2(1) NOT NULL,
    CODUSU NUMBER(10) NOT NULL,
    CONFIG CLOB,
    PRIMARY KEY (CHAVE, TIPO, CODUSU)
);
-- Data dictionary: registered screens (entity dd.ControleTela); NUMERO identifies the screen's dataset entries.
CREATE TABLE TDDTEL (
    NUMERO NUMBER(10) NOT NULL PRIMARY KEY,
    NOME VARCHAR2(100),
    DESCRICAO VARCHAR2(200)
);
-- Data dictionary: fields of the tables (entity dd.Campo); NUMERO identifies the field in a screen's metadata,
-- VISIVEL (S/N) whether the screen shows it.
CREATE TABLE TDDCAM (
    NUMERO NUMBER(10) NOT NULL PRIMARY KEY,
    NOMETABELA VARCHAR2(30) NOT NULL,
    NOME VARCHAR2(30) NOT NULL,
    VISIVEL VARCHAR2(1) DEFAULT 'S'
);
-- Platform table of the restrictions of operation types (entity RestricaoTop; RESTRICAO S/N restricts, RestricaoTopUtil).
CREATE TABLE TGFRTO (
    CODTIPOPER NUMBER(10) NOT NULL,
    SEQUENCIA NUMBER(10) NOT NULL,
    RESTRICAO VARCHAR2(1),
    PRIMARY KEY (CODTIPOPER, SEQUENCIA)
);
-- Platform database function SNK_GET_COLUMNS_TABLE(table): comma-separated column names of a table.
CREATE ALIAS SNK_GET_COLUMNS_TABLE FOR 'br.com.meldaria.platform.FuncoesBanco.colunasTabela';
-- Platform SQL macro yearMonth(date): YYYYMM.
CREATE ALIAS YEARMONTH FOR 'br.com.meldaria.platform.FuncoesBanco.anoMes';
-- Platform report registry (entity Relatorio): the layout of report NURFE is <NURFE>.jrxml (see ReportManager).
CREATE TABLE TSIRFE (
    NURFE NUMBER(10) NOT NULL PRIMARY KEY,
    DESCRICAO VARCHAR2(100)
);
-- Platform message contacts (TMDCON): the queue's recipient CODCON of a user.
CREATE TABLE TMDCON (
    CODCON NUMBER(10) NOT NULL PRIMARY KEY,
    CODUSU NUMBER(10),
    NOMECONTATO VARCHAR2(100),
    EMAIL VARCHAR2(200)
);
-- Platform tables of the note-level taxes (entity ImpostoNota: other taxes of a note, TIPIMP their kind) and of the
-- tax register (TGFIMC: CALCBASEMENSAL S for taxes on a monthly base).
CREATE TABLE TGFIMN (
    NUNOTA NUMBER(10) NOT NULL,
    SEQUENCIA NUMBER(10) NOT NULL,
    CODIMP NUMBER(5) NOT NULL,
    TIPIMP NUMBER(5),
    BASE NUMBER(15,2),
    ALIQUOTA NUMBER(10,4),
    VALOR NUMBER(15,2),
    PRIMARY KEY (NUNOTA, SEQUENCIA, CODIMP)
);
CREATE TABLE TGFIMC (
    CODIMP NUMBER(5) NOT NULL PRIMARY KEY,
    DESCRICAO VARCHAR2(100),
    CALCBASEMENSAL VARCHAR2(1) DEFAULT 'N'
);
