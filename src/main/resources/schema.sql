/*
 * Esquema do banco Firebird 3 do sistema (tabelas, sequencias, gatilhos de id,
 * procedimento number_sequence e registros iniciais).
 * Uso: isql-fb -user sysdba -password masterkey -ch UTF8 localhost:/caminho/data.fdb -i schema.sql
 * (o banco vazio e criado antes com CREATE DATABASE, ver README).
 */

CREATE TABLE municipio (
  id BIGINT NOT NULL PRIMARY KEY,
  descricao VARCHAR(100) NOT NULL,
  uf VARCHAR(2)
);

CREATE TABLE cfop (
  id BIGINT NOT NULL PRIMARY KEY,
  descricao VARCHAR(200) NOT NULL
);

CREATE TABLE ncm (
  id BIGINT NOT NULL PRIMARY KEY,
  descricao VARCHAR(200) NOT NULL
);

CREATE TABLE icms (
  id BIGINT NOT NULL PRIMARY KEY,
  descricao VARCHAR(200) NOT NULL
);

CREATE TABLE icms_origem (
  id BIGINT NOT NULL PRIMARY KEY,
  descricao VARCHAR(200) NOT NULL
);

CREATE TABLE grupo (
  id BIGINT NOT NULL PRIMARY KEY,
  descricao VARCHAR(100) NOT NULL
);

CREATE TABLE sub_grupo (
  id BIGINT NOT NULL PRIMARY KEY,
  descricao VARCHAR(100) NOT NULL
);

CREATE TABLE fornecedor (
  id BIGINT NOT NULL PRIMARY KEY,
  cnpj VARCHAR(18),
  razao_social VARCHAR(100) NOT NULL,
  fone1 VARCHAR(20),
  fone2 VARCHAR(20),
  email VARCHAR(100),
  endereco VARCHAR(150),
  bairro VARCHAR(60),
  cep VARCHAR(10),
  complemento VARCHAR(60),
  municipio_id BIGINT REFERENCES municipio(id)
);

CREATE TABLE cliente (
  id BIGINT NOT NULL PRIMARY KEY,
  nome VARCHAR(100),
  sexo VARCHAR(10),
  estado_civil VARCHAR(20),
  data_cadastro DATE,
  data_nascimento DATE,
  cpf VARCHAR(14) UNIQUE,
  rg VARCHAR(20),
  naturalidade VARCHAR(100),
  salario DECIMAL(15,2),
  carteira_trabalho VARCHAR(20),
  nome_pai VARCHAR(100),
  nome_mae VARCHAR(100),
  endereco VARCHAR(150),
  bairro VARCHAR(60),
  cep VARCHAR(10),
  municipio VARCHAR(100),
  fone VARCHAR(20),
  celular VARCHAR(20),
  email VARCHAR(100),
  empresa VARCHAR(100),
  endereco_empresa VARCHAR(150),
  conjuge VARCHAR(100),
  data_nascimento_conjuge DATE,
  rg_conjuge VARCHAR(20),
  fone_conjuge VARCHAR(20),
  celular_conjuge VARCHAR(20),
  conhecido VARCHAR(100),
  fone_conhecido VARCHAR(20),
  spc SMALLINT,
  observacao BLOB SUB_TYPE TEXT
);

CREATE TABLE receita (
  id BIGINT NOT NULL PRIMARY KEY,
  cliente_id BIGINT NOT NULL REFERENCES cliente(id),
  data_encomenda DATE NOT NULL,
  lente VARCHAR(100),
  nota_fiscal VARCHAR(20),
  armacao VARCHAR(100),
  longe_direito_esferico DECIMAL(5,2),
  longe_direito_cilindrico DECIMAL(5,2),
  longe_direito_eixo INTEGER,
  longe_esquerdo_esferico DECIMAL(5,2),
  longe_esquerdo_cilindrico DECIMAL(5,2),
  longe_esquerdo_eixo INTEGER,
  perto_direito_esferico DECIMAL(5,2),
  perto_direito_cilindrico DECIMAL(5,2),
  perto_direito_eixo INTEGER,
  perto_esquerdo_esferico DECIMAL(5,2),
  perto_esquerdo_cilindrico DECIMAL(5,2),
  perto_esquerdo_eixo INTEGER,
  dnp VARCHAR(20),
  altura VARCHAR(20),
  adicao VARCHAR(20),
  medico VARCHAR(100),
  valor DECIMAL(15,2),
  observacao BLOB SUB_TYPE TEXT,
  vendedor VARCHAR(30)
);

CREATE TABLE crediario (
  id BIGINT NOT NULL PRIMARY KEY,
  cliente_id BIGINT NOT NULL REFERENCES cliente(id),
  data_venda DATE NOT NULL,
  nota_fiscal VARCHAR(20),
  valor_total DECIMAL(15,2) NOT NULL,
  numero_parcelas INTEGER NOT NULL,
  data_aviso1 DATE,
  data_aviso2 DATE,
  observacao BLOB SUB_TYPE TEXT
);

CREATE TABLE parcela (
  id BIGINT NOT NULL PRIMARY KEY,
  crediario_id BIGINT NOT NULL REFERENCES crediario(id),
  numero_parcela INTEGER NOT NULL,
  data_vencimento DATE NOT NULL,
  valor DECIMAL(15,2) NOT NULL,
  data_pagamento DATE,
  valor_pago DECIMAL(15,2)
);

CREATE TABLE produto (
  id BIGINT NOT NULL PRIMARY KEY,
  descricao VARCHAR(150),
  ean VARCHAR(14),
  ean_trib VARCHAR(14),
  valor_unitario DECIMAL(15,2),
  aliquota DECIMAL(5,2),
  und_com VARCHAR(6) NOT NULL,
  cfop_id BIGINT NOT NULL,
  ncm_id BIGINT NOT NULL,
  icms_id BIGINT NOT NULL,
  icms_origem_id BIGINT NOT NULL,
  fornecedor_id BIGINT REFERENCES fornecedor(id),
  grupo_id BIGINT REFERENCES grupo(id),
  sub_grupo_id BIGINT REFERENCES sub_grupo(id),
  ultima_atualizacao DATE,
  diametro VARCHAR(20),
  altura VARCHAR(20),
  base VARCHAR(20),
  adicao VARCHAR(20),
  disponibilidade VARCHAR(60),
  tamanho INTEGER,
  cor VARCHAR(30),
  quantidade DECIMAL(15,2),
  premio DECIMAL(15,2)
);

CREATE TABLE nfe (
  id BIGINT NOT NULL PRIMARY KEY,
  versao VARCHAR(10),
  serie VARCHAR(3),
  tp_amb INTEGER NOT NULL,
  data_emissao TIMESTAMP,
  nnf INTEGER,
  xml_path VARCHAR(500),
  xml BLOB SUB_TYPE TEXT,
  numero_autorizacao VARCHAR(20),
  chave_acesso VARCHAR(44),
  cliente VARCHAR(20),
  qr_code VARCHAR(1000),
  cancelada SMALLINT DEFAULT 0
);

CREATE TABLE nfe_evento (
  id BIGINT NOT NULL PRIMARY KEY,
  versao VARCHAR(10),
  tp_amb INTEGER NOT NULL,
  data_evento TIMESTAMP,
  id_lote BIGINT,
  chave_acesso_nfe VARCHAR(44),
  xml_path VARCHAR(500),
  xml BLOB SUB_TYPE TEXT,
  numero_protocolo VARCHAR(20),
  nfe_id BIGINT
);

CREATE TABLE nfe_pagamento (
  id BIGINT NOT NULL PRIMARY KEY,
  descricao VARCHAR(60),
  valor DECIMAL(15,2),
  nfe_id BIGINT
);

CREATE TABLE nfe_produto (
  id BIGINT NOT NULL PRIMARY KEY,
  produto_id BIGINT,
  ncm_id BIGINT,
  und_com VARCHAR(6),
  qtd_com DECIMAL(15,4),
  valor_unit DECIMAL(15,4),
  nfe_id BIGINT
);

CREATE TABLE nfe_rejeitada (
  id BIGINT NOT NULL PRIMARY KEY,
  versao VARCHAR(10),
  tp_amb INTEGER NOT NULL,
  data_emissao TIMESTAMP,
  nnf INTEGER,
  motivo VARCHAR(500),
  cliente VARCHAR(20),
  xml BLOB SUB_TYPE TEXT,
  qr_code VARCHAR(1000)
);

/* A ordem importa: Database.insertScript usa a primeira sequencia cujo nome contem o da tabela. */
CREATE SEQUENCE seq_municipio_id;
CREATE SEQUENCE seq_cfop_id;
CREATE SEQUENCE seq_ncm_id;
CREATE SEQUENCE seq_icms_id;
CREATE SEQUENCE seq_icms_origem_id;
CREATE SEQUENCE seq_grupo_id;
CREATE SEQUENCE seq_sub_grupo_id;
CREATE SEQUENCE seq_fornecedor_id;
CREATE SEQUENCE seq_cliente_id;
CREATE SEQUENCE seq_receita_id;
CREATE SEQUENCE seq_crediario_id;
CREATE SEQUENCE seq_parcela_id;
CREATE SEQUENCE seq_produto_id;
CREATE SEQUENCE seq_nfe_id;
CREATE SEQUENCE seq_nfe_evento_id;
CREATE SEQUENCE seq_nfe_pagamento_id;
CREATE SEQUENCE seq_nfe_produto_id;
CREATE SEQUENCE seq_nfe_rejeitada_id;

SET TERM ^ ;

CREATE TRIGGER municipio_id FOR municipio BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_municipio_id; END^
CREATE TRIGGER cfop_id FOR cfop BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_cfop_id; END^
CREATE TRIGGER ncm_id FOR ncm BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_ncm_id; END^
CREATE TRIGGER icms_id FOR icms BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_icms_id; END^
CREATE TRIGGER icms_origem_id FOR icms_origem BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_icms_origem_id; END^
CREATE TRIGGER grupo_id FOR grupo BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_grupo_id; END^
CREATE TRIGGER sub_grupo_id FOR sub_grupo BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_sub_grupo_id; END^
CREATE TRIGGER fornecedor_id FOR fornecedor BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_fornecedor_id; END^
CREATE TRIGGER cliente_id FOR cliente BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_cliente_id; END^
CREATE TRIGGER receita_id FOR receita BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_receita_id; END^
CREATE TRIGGER crediario_id FOR crediario BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_crediario_id; END^
CREATE TRIGGER parcela_id FOR parcela BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_parcela_id; END^
CREATE TRIGGER produto_id FOR produto BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_produto_id; END^
CREATE TRIGGER nfe_id FOR nfe BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_nfe_id; END^
CREATE TRIGGER nfe_evento_id FOR nfe_evento BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_nfe_evento_id; END^
CREATE TRIGGER nfe_pagamento_id FOR nfe_pagamento BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_nfe_pagamento_id; END^
CREATE TRIGGER nfe_produto_id FOR nfe_produto BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_nfe_produto_id; END^
CREATE TRIGGER nfe_rejeitada_id FOR nfe_rejeitada BEFORE INSERT AS BEGIN IF (NEW.id IS NULL) THEN NEW.id = NEXT VALUE FOR seq_nfe_rejeitada_id; END^

/* Numeros de ini a fim, um por linha (Controller.getQuebraSequencia) */
CREATE PROCEDURE number_sequence (ini INTEGER, fim INTEGER) RETURNS (sequence_value INTEGER) AS
BEGIN
  sequence_value = ini;
  WHILE (sequence_value <= fim) DO
  BEGIN
    SUSPEND;
    sequence_value = sequence_value + 1;
  END
END^

SET TERM ; ^

INSERT INTO cfop (id, descricao) VALUES (5102, 'VENDA DE MERCADORIA ADQUIRIDA OU RECEBIDA DE TERCEIROS');
INSERT INTO cfop (id, descricao) VALUES (5949, 'OUTRA SAIDA DE MERCADORIA OU PRESTACAO DE SERVICO NAO ESPECIFICADO');
INSERT INTO icms (id, descricao) VALUES (102, 'TRIBUTADA PELO SIMPLES NACIONAL SEM PERMISSAO DE CREDITO');
INSERT INTO icms (id, descricao) VALUES (900, 'OUTROS');
INSERT INTO icms_origem (id, descricao) VALUES (0, 'NACIONAL');
INSERT INTO icms_origem (id, descricao) VALUES (1, 'ESTRANGEIRA - IMPORTACAO DIRETA');
INSERT INTO icms_origem (id, descricao) VALUES (2, 'ESTRANGEIRA - ADQUIRIDA NO MERCADO INTERNO');
INSERT INTO ncm (id, descricao) VALUES (90015000, 'LENTES DE OUTRAS MATERIAS PARA OCULOS');
INSERT INTO ncm (id, descricao) VALUES (90031900, 'ARMACOES DE OUTRAS MATERIAS');
INSERT INTO ncm (id, descricao) VALUES (90041000, 'OCULOS DE SOL');
INSERT INTO grupo (id, descricao) VALUES (1, 'LENTES');
INSERT INTO grupo (id, descricao) VALUES (2, 'ARMACOES');
INSERT INTO grupo (id, descricao) VALUES (3, 'OCULOS DE SOL');
INSERT INTO sub_grupo (id, descricao) VALUES (1, 'MONOFOCAL');
INSERT INTO sub_grupo (id, descricao) VALUES (2, 'BIFOCAL');
INSERT INTO sub_grupo (id, descricao) VALUES (3, 'MULTIFOCAL');
INSERT INTO municipio (id, descricao, uf) VALUES (4314902, 'PORTO ALEGRE', 'RS');
INSERT INTO municipio (id, descricao, uf) VALUES (4304606, 'CANOAS', 'RS');
INSERT INTO municipio (id, descricao, uf) VALUES (4305108, 'CAXIAS DO SUL', 'RS');
ALTER SEQUENCE seq_grupo_id RESTART WITH 3;
ALTER SEQUENCE seq_sub_grupo_id RESTART WITH 3;
COMMIT;
