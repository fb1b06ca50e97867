-- Stand-in for the licence server that Login queries (jdbc:mysql://<licenca.host>/appdb).
-- A MariaDB database with the tables and columns Login reads, and the user and password the
-- code names. It holds no contribuinte, so every login is refused ("Usuário não cadastrado!").
-- Load: mysql -u root < stubs/licenca.sql
DROP DATABASE IF EXISTS appdb;
CREATE DATABASE appdb CHARACTER SET utf8mb4;
USE appdb;

CREATE TABLE municipio (
  mun_cod_ibge INT NOT NULL PRIMARY KEY,
  mun_desc VARCHAR(60) NOT NULL,
  uf_cod_ibge INT NOT NULL,
  uf_sigla CHAR(2) NOT NULL
);

CREATE TABLE contribuinte (
  cnpj VARCHAR(14) NOT NULL PRIMARY KEY,
  senha VARCHAR(32) NOT NULL,
  licensa DATE NOT NULL,
  last_access DATETIME,
  razao_social VARCHAR(60),
  nome_fantasia VARCHAR(60),
  insc_estadual VARCHAR(14),
  logradouro VARCHAR(60),
  numero INT,
  complemento VARCHAR(60),
  bairro VARCHAR(60),
  cep VARCHAR(8),
  municipio_id INT,
  fone VARCHAR(14),
  contador_cnpj VARCHAR(14),
  contador_email VARCHAR(60),
  frete_id INT,
  aliquota DECIMAL(5,2),
  cfop_id INT,
  icms_id INT,
  icms_origem_id INT,
  nat_operacao VARCHAR(60),
  serie INT,
  csc_token_homo VARCHAR(36),
  csc_token_prod VARCHAR(36),
  senha_certificado VARCHAR(60),
  slogan VARCHAR(120),
  message TEXT,
  FOREIGN KEY (municipio_id) REFERENCES municipio (mun_cod_ibge)
);

CREATE USER IF NOT EXISTS '<DB_USER>'@'localhost' IDENTIFIED BY '<DB_PASSWORD>';
GRANT SELECT, UPDATE ON appdb.* TO '<DB_USER>'@'localhost';
FLUSH PRIVILEGES;
