-- Sample Bible dictionary (assets/libplayservices.jpg, the file the dictionary screen downloads).
CREATE TABLE dicionario (termo TEXT, descricao TEXT);
INSERT INTO dicionario VALUES
('Abraão','Pai de Isaque, chamado por Deus para sair de Ur.|Gn 12:1'),
('Belém','Cidade de Judá onde nasceu Jesus.|Mt 2:1'),
('Caná','Aldeia da Galileia onde houve um casamento.|Jo 2:1'),
('Jordão','Rio onde João batizava.|Mc 1:5');
