-- Sample second version "arc" (assets/versions/arc.jpg, as a downloaded version; also the
-- apostolica sample, assets/apostolica.db). The same verses as biblia.sql in other words.
CREATE TABLE bible (livro TEXT, capitulo INTEGER, versiculo INTEGER, texto TEXT);
CREATE TABLE introducao (livro TEXT, texto TEXT);
CREATE TABLE prefacio (texto TEXT);
INSERT INTO bible VALUES
('01O',1,1,'Em o princípio criou Deus os céus e a terra.'),
('01O',1,2,'E a terra era sem forma e vazia.'),
('01O',1,3,'E disse Deus: Seja a luz; e houve luz.'),
('01O',2,1,'Assim os céus, e a terra e todo o seu exército foram acabados.'),
('01O',2,2,'E havendo Deus acabado no dia sétimo a sua obra, descansou.'),
('01O',2,3,'E abençoou Deus o dia sétimo.'),
('19O',1,1,'Bem-aventurado o varão que não anda segundo o conselho dos ímpios.'),
('19O',1,2,'Antes tem o seu prazer na lei do Senhor.'),
('19O',1,3,'Pois será como a árvore plantada junto a ribeiros de águas.'),
('19O',2,1,'Por que se amotinam as gentes?'),
('19O',2,2,'Os reis da terra se levantam.'),
('19O',2,3,'Aquele que habita nos céus se rirá.'),
('43N',1,1,'No princípio era o Verbo, e o Verbo estava com Deus.'),
('43N',1,2,'Ele estava no princípio com Deus.'),
('43N',1,3,'Todas as coisas foram feitas por ele.'),
('43N',2,1,'E, ao terceiro dia, fizeram-se umas bodas em Caná.'),
('43N',2,2,'E foi também convidado Jesus e os seus discípulos.'),
('43N',2,3,'E, faltando o vinho, a mãe de Jesus lhe disse: Não têm vinho.');
INSERT INTO introducao VALUES ('01O','Introdução de amostra a Gênesis.');
INSERT INTO prefacio VALUES ('Prefácio de amostra.');
