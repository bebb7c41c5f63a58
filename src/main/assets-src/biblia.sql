-- Sample Bible, version "acf" (assets/biblia.db, the R.string.db_name asset). Short sample lines.
CREATE TABLE bible (livro TEXT, capitulo INTEGER, versiculo INTEGER, texto TEXT);
CREATE TABLE titulos (livro TEXT, capitulo INTEGER, versiculo INTEGER, texto TEXT, textoadd TEXT);
CREATE TABLE introducao (livro TEXT, texto TEXT);
CREATE TABLE prefacio (texto TEXT);
INSERT INTO bible VALUES
('01O',1,1,'No começo Deus fez os céus e a terra.'),
('01O',1,2,'A terra estava vazia, e havia trevas sobre o abismo.'),
('01O',1,3,'Então Deus disse: Haja luz. E a luz apareceu.'),
('01O',2,1,'Assim ficaram prontos os céus, a terra e tudo o que neles há.'),
('01O',2,2,'No sétimo dia Deus descansou de toda a obra que tinha feito.'),
('01O',2,3,'E Deus abençoou o sétimo dia.'),
('19O',1,1,'Feliz o homem que não segue o conselho dos maus.'),
('19O',1,2,'Antes tem prazer na lei do Senhor e nela pensa de dia e de noite.'),
('19O',1,3,'Ele é como árvore plantada junto às águas.'),
('19O',2,1,'Por que se agitam as nações?'),
('19O',2,2,'Os reis da terra se levantam contra o Senhor.'),
('19O',2,3,'Aquele que mora nos céus se ri.'),
('43N',1,1,'No princípio era a Palavra, e a Palavra estava com Deus.'),
('43N',1,2,'Ela estava no princípio com Deus.'),
('43N',1,3,'Todas as coisas foram feitas por meio dela.'),
('43N',2,1,'Houve um casamento em Caná da Galileia.'),
('43N',2,2,'Jesus e seus discípulos também foram convidados.'),
('43N',2,3,'Quando acabou o vinho, a mãe de Jesus lhe disse: Não têm vinho.');
INSERT INTO titulos VALUES ('01O',1,1,'A criação',''), ('43N',1,1,'A Palavra',''), ('43N',2,1,'O casamento em Caná','');
INSERT INTO introducao VALUES ('01O','Gênesis conta o começo de todas as coisas.'), ('43N','João conta a vida de Jesus.');
INSERT INTO prefacio VALUES ('Edição de amostra para testes.');
