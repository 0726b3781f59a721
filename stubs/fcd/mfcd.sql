-- Stand-in for the FCD data server: schema and sample data of the mFCD.db that FcdServer builds and serves.
-- Real Croatian-flora taxa; threat and protection codes are sample values, not an official list.
-- Thumb stays NULL here: FcdServer fills it with a small solid-colour PNG and drops rows by picture type.

CREATE TABLE Kategorija (IdKategorije INTEGER PRIMARY KEY, NazKategorije TEXT);
CREATE TABLE Klasa (IdKlase INTEGER PRIMARY KEY, IdKategorije INTEGER, NazKlase TEXT, IdNadKlase INTEGER, Objavljeno TEXT);
CREATE TABLE Vrsta (IdVrste INTEGER PRIMARY KEY, OznUgrozenosti TEXT, Zastita TEXT, Endem INTEGER, Invazivna INTEGER, ImaSliku INTEGER, Kultivar INTEGER, Sporna INTEGER, Arheofit INTEGER, Neofit INTEGER, Korov INTEGER);
CREATE TABLE NarodnoIme (IdNarodnogImena INTEGER PRIMARY KEY, NazNarodnogImena TEXT);
CREATE TABLE NarodnoImeKlase (IdNarodnogImena INTEGER, IdKlase INTEGER);
CREATE TABLE Sinonim (IdSinonima INTEGER PRIMARY KEY, NazSinonima TEXT);
CREATE TABLE SinonimKlase (IdSinonima INTEGER, IdKlase INTEGER);
CREATE TABLE SlikaVrste (IdSlikeVrste INTEGER PRIMARY KEY, Thumb BLOB, IdKlase INTEGER);
CREATE TABLE TipStanista (IdTipaStanista INTEGER PRIMARY KEY, OznTipaStanista TEXT, NazivTipaStanista TEXT, SifStandarda TEXT);
CREATE TABLE StanisteVrste (IdVrste INTEGER, IdTipaStanista INTEGER);
CREATE TABLE Upotreba (IdUpotrebe INTEGER PRIMARY KEY, NazUpotrebe TEXT);
CREATE TABLE UpotrebaVrste (IdVrste INTEGER, IdUpotrebe INTEGER);
CREATE TABLE Ucestalost (IdUcestalosti INTEGER PRIMARY KEY, NazUcestalosti TEXT);
CREATE TABLE Opazanje (IdOpazanja INTEGER PRIMARY KEY AUTOINCREMENT, OpisTerena TEXT, VrijemeOpazanja TEXT, GodinaOpazanja INTEGER, Javno INTEGER, IdTipaStanista INTEGER, Uredjen INTEGER, FCD_IdOpazanja INTEGER);
CREATE TABLE NalazisteOp (IdNalazistaOp INTEGER PRIMARY KEY AUTOINCREMENT, IdOpazanja INTEGER, OpisStanista TEXT, IdKlase INTEGER, OpisNalazista TEXT, X REAL, Y REAL, IdUcestalosti INTEGER, Uredjen INTEGER, FCD_IdNalazistaOp INTEGER);

INSERT INTO Kategorija VALUES (50, 'Podrazred'), (55, 'Nadred'), (60, 'Red'), (70, 'Porodica'), (80, 'Rod'), (100, 'Vrsta');

-- levels 50 (1..), 55 (11..), 60 (21..), 70 (31..), 80 (41..), 100 (101..)
INSERT INTO Klasa VALUES
 (1, 50, 'Hamamelididae', NULL, NULL),
 (2, 50, 'Dilleniidae', NULL, NULL),
 (3, 50, 'Rosidae', NULL, NULL),
 (4, 50, 'Liliidae', NULL, NULL),
 (11, 55, 'Hamamelidanae', 1, NULL),
 (12, 55, 'Capparanae', 2, NULL),
 (13, 55, 'Rutanae', 3, NULL),
 (14, 55, 'Myrtanae', 3, NULL),
 (15, 55, 'Lilianae', 4, NULL),
 (21, 60, 'Fagales', 11, NULL),
 (22, 60, 'Capparales', 12, NULL),
 (23, 60, 'Rutales', 13, NULL),
 (24, 60, 'Myrtales', 14, NULL),
 (25, 60, 'Liliales', 15, NULL),
 (31, 70, 'Fagaceae', 21, NULL),
 (32, 70, 'Brassicaceae', 22, NULL),
 (33, 70, 'Simaroubaceae', 23, NULL),
 (34, 70, 'Trapaceae', 24, NULL),
 (35, 70, 'Liliaceae', 25, NULL),
 (41, 80, 'Quercus', 31, NULL),
 (42, 80, 'Fagus', 31, NULL),
 (43, 80, 'Degenia', 32, NULL),
 (44, 80, 'Ailanthus', 33, NULL),
 (45, 80, 'Trapa', 34, NULL),
 (46, 80, 'Fritillaria', 35, NULL),
 -- a genus with no species beneath it: the app prunes it
 (47, 80, 'Castanea', 31, NULL),
 (101, 100, 'Quercus robur', 41, 'L., Sp. Pl.: 996 (1753)'),
 (102, 100, 'Fagus sylvatica', 42, 'L., Sp. Pl.: 998 (1753)'),
 (103, 100, 'Degenia velebitica', 43, '(Degen) Hayek, Repert. Spec. Nov. Regni Veg. Beih. 30(1): 480 (1925)'),
 (104, 100, 'Ailanthus altissima', 44, '(Mill.) Swingle, J. Wash. Acad. Sci. 6: 495 (1916)'),
 (105, 100, 'Trapa natans', 45, 'L., Sp. Pl.: 120 (1753)'),
 (106, 100, 'Fritillaria meleagris', 46, 'L., Sp. Pl.: 304 (1753)');

-- IdVrste, OznUgrozenosti, Zastita, Endem, Invazivna, ImaSliku, Kultivar, Sporna, Arheofit, Neofit, Korov
INSERT INTO Vrsta VALUES
 (101, NULL, NULL, 0, 0, 1, 0, 0, 0, 0, 0),
 (102, NULL, NULL, 0, 0, 1, 0, 0, 0, 0, 0),
 (103, 'CR', 'S3', 1, 0, 1, 0, 0, 0, 0, 0),
 (104, NULL, NULL, 0, 1, 1, 0, 0, 0, 1, 1),
 (105, 'EN', 'Z3', 0, 0, 0, 0, 0, 0, 0, 0),
 (106, 'VU', 'Z3', 0, 0, 0, 0, 0, 0, 0, 0);

INSERT INTO NarodnoIme VALUES (1, 'hrast lužnjak'), (2, 'lužnjak'), (3, 'obična bukva'), (4, 'bukva'), (5, 'velebitska degenija'), (6, 'pajasen'), (7, 'kiselo drvo'), (8, 'vodeni orašak'), (9, 'kockavica');
INSERT INTO NarodnoImeKlase VALUES (1, 101), (2, 101), (3, 102), (4, 102), (5, 103), (6, 104), (7, 104), (8, 105), (9, 106);

INSERT INTO Sinonim VALUES (1, 'Quercus pedunculata'), (2, 'Lesquerella velebitica'), (3, 'Ailanthus glandulosa');
INSERT INTO SinonimKlase VALUES (1, 101), (2, 103), (3, 104);

-- two pictures of Quercus robur and of Degenia velebitica, one of Fagus sylvatica and of Ailanthus altissima
INSERT INTO SlikaVrste (IdSlikeVrste, IdKlase) VALUES (1, 101), (2, 101), (3, 102), (4, 103), (5, 103), (6, 104);

INSERT INTO TipStanista VALUES
 (1, 'A.1.1.', 'Stalne stajaćice', 'NKS'),
 (2, 'B.1.3.', 'Vapnenačke stijene', 'NKS'),
 (3, 'C.2.2.', 'Vlažne livade Srednje Europe', 'NKS'),
 (4, 'E.3.1.', 'Mješovite hrastovo-grabove i čiste grabove šume', 'NKS'),
 (5, 'E.4.5.', 'Mezofilne i neutrofilne čiste bukove šume', 'NKS'),
 (6, 'J.2.1.', 'Gradske stambene površine', 'NKS'),
 (7, '91L0', 'Ilirske hrastovo-grabove šume (Erythronio-Carpinion)', 'NATURA2000');
INSERT INTO StanisteVrste VALUES (101, 4), (101, 7), (102, 5), (103, 2), (104, 6), (105, 1), (106, 3);

INSERT INTO Upotreba VALUES (100, 'Ljekovita'), (200, 'Ukrasna'), (1201, 'Hrana - plod'), (1202, 'Hrana - list');
INSERT INTO UpotrebaVrste VALUES (101, 100), (101, 1201), (102, 1201), (102, 1202), (104, 200), (105, 1201);

INSERT INTO Ucestalost VALUES (1, 'pojedinačno'), (2, 'rijetko'), (3, 'često');
