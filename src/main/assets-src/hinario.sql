-- Sample hymnals (assets/imagemhiservices.jpg): one table per hymnal, one row per hymn id,
-- its stanzas split by line breaks (the hymn screen shows the text as it stands).
CREATE TABLE cc (titulo TEXT, id INTEGER, texto TEXT);
CREATE TABLE nc (titulo TEXT, id INTEGER, texto TEXT);
CREATE TABLE hcc (titulo TEXT, id INTEGER, texto TEXT);
CREATE TABLE hc (titulo TEXT, id INTEGER, texto TEXT);
CREATE TABLE ccb (titulo TEXT, id INTEGER, texto TEXT);
CREATE TABLE adv (titulo TEXT, id INTEGER, texto TEXT);
INSERT INTO cc VALUES
('Manhã de luz',1,'Manhã de luz, o dia começou, cantemos com alegria.
Cada novo dia é presente, louvemos ao Senhor.'),
('Caminho seguro',2,'Pelo caminho seguro vou, a mão do Pai me guia.'),
('Paz no vale',3,'Há paz no vale e no monte, há paz em meu coração.');
INSERT INTO nc VALUES
('Canção da tarde',1,'Quando a tarde vem chegando, dou graças pelo dia.'),
('Rocha firme',2,'Sobre a rocha firme eu estou, nada me abalará.
Vento e chuva podem vir, a casa ficará.');
INSERT INTO hcc VALUES
('Louvor da manhã',1,'Louvai ao Senhor ao raiar do sol, louvai com todo o coração.'),
('Graça sem fim',2,'Graça sem fim, amor sem igual, o Senhor é meu pastor.');
