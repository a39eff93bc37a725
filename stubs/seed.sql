-- Stand-in data for the shop's ERP web service (stubs.erp.WsStub), used for running and testing the app here.
-- Plain SQLite SQL: schema first, then seed rows. Statements end with ';' (no ';' inside values).

CREATE TABLE server (dbName TEXT NOT NULL, Company TEXT NOT NULL, KeyWord TEXT NOT NULL);

CREATE TABLE users (Login TEXT PRIMARY KEY, Nom TEXT, Carte TEXT,
  a1 INTEGER DEFAULT 0, a2 INTEGER DEFAULT 0, b1 INTEGER DEFAULT 0, b2 INTEGER DEFAULT 0, b3 INTEGER DEFAULT 0,
  b4 INTEGER DEFAULT 0, b5 INTEGER DEFAULT 0, b6 INTEGER DEFAULT 0, b7 INTEGER DEFAULT 0);

CREATE TABLE depot (Id INTEGER PRIMARY KEY, Titre TEXT NOT NULL);
CREATE TABLE color (Id INTEGER PRIMARY KEY, Libelle TEXT NOT NULL);
CREATE TABLE size  (Id INTEGER PRIMARY KEY, Libelle TEXT NOT NULL);

CREATE TABLE article (Ref TEXT PRIMARY KEY COLLATE NOCASE, CAB TEXT, SKU TEXT, Nom TEXT,
  Prix_Four REAL DEFAULT 0, Prix_TTC REAL DEFAULT 0, Id_Color INTEGER DEFAULT 0, Id_Size INTEGER DEFAULT 0,
  Unite TEXT DEFAULT '', Colisage INTEGER DEFAULT 1, Unite_Coli TEXT DEFAULT '');

CREATE TABLE stock (Ref TEXT COLLATE NOCASE, Id_Color INTEGER, Id_Size INTEGER, Depot INTEGER, Stock INTEGER);

CREATE TABLE p41_pva (Id INTEGER PRIMARY KEY AUTOINCREMENT, Date TEXT, Societe TEXT DEFAULT '',
  Depot1 INTEGER DEFAULT 0, Depot2 INTEGER DEFAULT 0, Login TEXT, TypePiece TEXT, Terminal INTEGER DEFAULT 1);

CREATE TABLE p41_pva_op (Id_Op INTEGER PRIMARY KEY AUTOINCREMENT, Id INTEGER NOT NULL,
  Ref TEXT COLLATE NOCASE, CAB TEXT, SKU TEXT, ItemName TEXT, Qte INTEGER DEFAULT 0, Nbr_Colis INTEGER DEFAULT 0,
  Colisage INTEGER DEFAULT 1, Unite TEXT DEFAULT '', Unite_Coli TEXT DEFAULT '', PU_TTC REAL DEFAULT 0,
  Id_Color INTEGER DEFAULT 0, Id_Size INTEGER DEFAULT 0);

INSERT INTO server VALUES ('smartcab_demo', 'Demo Shop', 'tide42');

INSERT INTO users VALUES ('ADMIN', 'Administrator', '1234', 1, 1, 1, 1, 1, 1, 1, 1, 1);
INSERT INTO users VALUES ('SELLER', 'Sam Seller', '5678', 0, 0, 1, 1, 1, 0, 0, 0, 0);
INSERT INTO users VALUES ('STOCK', 'Stock Keeper', '9012', 0, 1, 0, 0, 0, 1, 1, 1, 1);

INSERT INTO depot VALUES (1, 'Main Store');
INSERT INTO depot VALUES (2, 'Warehouse');
INSERT INTO depot VALUES (3, 'Outlet');

INSERT INTO color VALUES (1, 'Red');
INSERT INTO color VALUES (2, 'Blue');
INSERT INTO color VALUES (3, 'Black');

INSERT INTO size VALUES (1, 'S');
INSERT INTO size VALUES (2, 'M');
INSERT INTO size VALUES (3, 'L');

INSERT INTO article VALUES ('TSHIRT-R-M', '6111234567890', 'SKU-1001', 'T-shirt red M', 5.5, 12.9, 1, 2, 'PCS', 12, 'BOX');
INSERT INTO article VALUES ('TSHIRT-B-L', '6111234567906', 'SKU-1002', 'T-shirt blue L', 5.5, 12.9, 2, 3, 'PCS', 12, 'BOX');
INSERT INTO article VALUES ('JEANS-BK-S', '6111234567913', 'SKU-2001', 'Jeans black S', 14.25, 39.0, 3, 1, 'PCS', 6, 'PACK');
INSERT INTO article VALUES ('CAP-01', '6111234567920', 'SKU-3001', 'Cap "Classic" l''original', 2.0, 7.5, 0, 0, 'PCS', 24, 'CTN');
INSERT INTO article VALUES ('SOCKS 3P', '6111234567937', 'SKU-4001', 'Socks pack (3 pairs) é', 1.1, 4.99, 3, 2, 'PKT', 1, 'PKT');

INSERT INTO stock VALUES ('TSHIRT-R-M', 1, 2, 1, 25);
INSERT INTO stock VALUES ('TSHIRT-R-M', 1, 2, 2, 100);
INSERT INTO stock VALUES ('TSHIRT-R-M', 1, 3, 2, 7);
INSERT INTO stock VALUES ('TSHIRT-R-M', 2, 2, 3, 4);
INSERT INTO stock VALUES ('TSHIRT-B-L', 2, 3, 1, 10);
INSERT INTO stock VALUES ('TSHIRT-B-L', 2, 3, 3, 3);
INSERT INTO stock VALUES ('JEANS-BK-S', 3, 1, 2, 42);
INSERT INTO stock VALUES ('CAP-01', 0, 0, 1, 60);
INSERT INTO stock VALUES ('CAP-01', 0, 0, 2, 240);
INSERT INTO stock VALUES ('SOCKS 3P', 3, 2, 1, 15);

INSERT INTO p41_pva (Id, Date, Societe, Depot1, Depot2, Login, TypePiece, Terminal) VALUES (1, '2024-03-01', 'Client Alpha', 1, 0, 'ADMIN', 'FP', 1);
INSERT INTO p41_pva (Id, Date, Societe, Depot1, Depot2, Login, TypePiece, Terminal) VALUES (2, '2024-03-02', 'O''Brien & Sons', 1, 0, 'ADMIN', 'BC', 1);
INSERT INTO p41_pva (Id, Date, Societe, Depot1, Depot2, Login, TypePiece, Terminal) VALUES (3, '2024-03-05', '', 2, 3, 'SELLER', 'BT', 2);
INSERT INTO p41_pva (Id, Date, Societe, Depot1, Depot2, Login, TypePiece, Terminal) VALUES (4, '2024-03-06', '', 2, 0, 'STOCK', 'BI', 1);

INSERT INTO p41_pva_op (Id, Ref, CAB, SKU, ItemName, Qte, Nbr_Colis, Colisage, Unite, Unite_Coli, PU_TTC, Id_Color, Id_Size) VALUES (1, 'TSHIRT-R-M', '6111234567890', 'SKU-1001', 'T-shirt red M', 24, 2, 12, 'PCS', 'BOX', 12.9, 1, 2);
INSERT INTO p41_pva_op (Id, Ref, CAB, SKU, ItemName, Qte, Nbr_Colis, Colisage, Unite, Unite_Coli, PU_TTC, Id_Color, Id_Size) VALUES (1, 'CAP-01', '6111234567920', 'SKU-3001', 'Cap "Classic" l''original', 3, 0, 24, 'PCS', 'CTN', 7.5, 0, 0);
INSERT INTO p41_pva_op (Id, Ref, CAB, SKU, ItemName, Qte, Nbr_Colis, Colisage, Unite, Unite_Coli, PU_TTC, Id_Color, Id_Size) VALUES (2, 'JEANS-BK-S', '6111234567913', 'SKU-2001', 'Jeans black S', 6, 1, 6, 'PCS', 'PACK', 39.0, 3, 1);
INSERT INTO p41_pva_op (Id, Ref, CAB, SKU, ItemName, Qte, Nbr_Colis, Colisage, Unite, Unite_Coli, PU_TTC, Id_Color, Id_Size) VALUES (3, 'TSHIRT-B-L', '6111234567906', 'SKU-1002', 'T-shirt blue L', 5, 0, 12, 'PCS', 'BOX', 12.9, 2, 3);
INSERT INTO p41_pva_op (Id, Ref, CAB, SKU, ItemName, Qte, Nbr_Colis, Colisage, Unite, Unite_Coli, PU_TTC, Id_Color, Id_Size) VALUES (3, 'SOCKS 3P', '6111234567937', 'SKU-4001', 'Socks pack (3 pairs) é', 10, 10, 1, 'PKT', 'PKT', 4.99, 3, 2);
INSERT INTO p41_pva_op (Id, Ref, CAB, SKU, ItemName, Qte, Nbr_Colis, Colisage, Unite, Unite_Coli, PU_TTC, Id_Color, Id_Size) VALUES (4, 'CAP-01', '6111234567920', 'SKU-3001', 'Cap "Classic" l''original', 58, 2, 24, 'PCS', 'CTN', 7.5, 0, 0);
