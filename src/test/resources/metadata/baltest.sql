-- Sample application "baltest": the snapshot tables (_sp) the platform makes when a balance table is
-- published, the application row, and the bal_balanceinfo records defining its two balance tables.
CREATE TABLE IF NOT EXISTS t_baltest_inv_sp (fid BIGINT NOT NULL PRIMARY KEY, fkeycol VARCHAR(50) DEFAULT ' ',
  fbillname VARCHAR(100) DEFAULT ' ', fbillid BIGINT DEFAULT 0, fentryid BIGINT DEFAULT 0, fupdatetime BIGINT DEFAULT 0,
  fstatus CHAR(1) DEFAULT 'A', fupdatetype INT DEFAULT 0, fbillno VARCHAR(100) DEFAULT ' ', fentryseq INT DEFAULT 0,
  fupdateruleid VARCHAR(36) DEFAULT ' ', fcreatetime TIMESTAMP NULL, fmovetime TIMESTAMP NULL, fisnew CHAR(1) DEFAULT '1',
  fqty DECIMAL(23,10) DEFAULT 0, flastprice DECIMAL(23,10) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_baltest_invper_sp (fid BIGINT NOT NULL PRIMARY KEY, fkeycol VARCHAR(50) DEFAULT ' ',
  fbillname VARCHAR(100) DEFAULT ' ', fbillid BIGINT DEFAULT 0, fentryid BIGINT DEFAULT 0, fupdatetime BIGINT DEFAULT 0,
  fstatus CHAR(1) DEFAULT 'A', fupdatetype INT DEFAULT 0, fbillno VARCHAR(100) DEFAULT ' ', fentryseq INT DEFAULT 0,
  fupdateruleid VARCHAR(36) DEFAULT ' ', fcreatetime TIMESTAMP NULL, fmovetime TIMESTAMP NULL, fisnew CHAR(1) DEFAULT '1',
  fperiod INT DEFAULT 0, fqty DECIMAL(23,10) DEFAULT 0, fqty_in DECIMAL(23,10) DEFAULT 0, fqty_out DECIMAL(23,10) DEFAULT 0);
INSERT INTO t_meta_bizapp (fid, fdbroute) SELECT 'baltest', 'baltest'
  WHERE NOT EXISTS (SELECT 1 FROM t_meta_bizapp WHERE fid = 'baltest');
INSERT INTO t_bal_balanceinfo (fid, fnumber, fname, ftablename, fbizappid, fbalancetype, fupdatepolicy, fsnapshotpolicy,
  fsysstatus, fistemplate) SELECT * FROM (VALUES
  ('baltest_inv', 'baltest_inv', 'Stock balance', 't_baltest_inv', 'baltest', 'realtime', 'A', 'A', '0', '0'),
  ('baltest_invper', 'baltest_invper', 'Stock period balance', 't_baltest_invper', 'baltest', 'period', 'A', 'A', '0', '0')) v
  WHERE NOT EXISTS (SELECT 1 FROM t_bal_balanceinfo WHERE fid IN ('baltest_inv', 'baltest_invper'));
INSERT INTO t_bal_balanceinfo_col (fentryid, fid, fseq, fcol, fdatatype) SELECT * FROM (VALUES
  (10001, 'baltest_inv', 1, 'material', 'MAIN'), (10002, 'baltest_inv', 2, 'warehouse', 'DIM'),
  (10003, 'baltest_inv', 3, 'qty', 'OCC'), (10004, 'baltest_inv', 4, 'lastprice', 'COVER'),
  (10011, 'baltest_invper', 1, 'material', 'MAIN'), (10012, 'baltest_invper', 2, 'warehouse', 'DIM'),
  (10013, 'baltest_invper', 3, 'period', 'PER'), (10014, 'baltest_invper', 4, 'endperiod', 'ENDPER'),
  (10015, 'baltest_invper', 5, 'qty', 'INIT'), (10016, 'baltest_invper', 6, 'qty_in', 'IN'),
  (10017, 'baltest_invper', 7, 'qty_out', 'OUT'), (10018, 'baltest_invper', 8, 'qty_bal', 'BAL'),
  (10019, 'baltest_invper', 9, 'qty_yearin', 'YEAR_IN'), (10020, 'baltest_invper', 10, 'qty_yearout', 'YEAR_OUT')) v
  WHERE NOT EXISTS (SELECT 1 FROM t_bal_balanceinfo_col WHERE fid IN ('baltest_inv', 'baltest_invper'));
