-- Tables of the project's SQL, created in the host stand-in's H2 database (plainest columns the SQL uses;
-- NOT NULL only where the SQL adds to a column).
CREATE TABLE t_cal_datafile (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbizkey VARCHAR(255),
  fbizmonth INT,
  ffilepath VARCHAR(1000),
  ffilemeta_tag VARCHAR,
  ffiletype VARCHAR(50),
  fdozipdate TIMESTAMP,
  fcreatetime TIMESTAMP,
  fzipdate TIMESTAMP,
  fstoragetype VARCHAR(10),
  fenabledel VARCHAR(10),
  ftaskkey VARCHAR(255),
  fdescr VARCHAR(1000),
  ffilename VARCHAR(255)
);
CREATE TABLE t_cal_calcostrecordentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL DEFAULT 0,
  factualcost DECIMAL(23,10) DEFAULT 0,
  funitactualcost DECIMAL(23,10) DEFAULT 0,
  fstandardcost DECIMAL(23,10) DEFAULT 0,
  funitstandardcost DECIMAL(23,10) DEFAULT 0,
  fmaterialcost DECIMAL(23,10) DEFAULT 0,
  funitmaterialcost DECIMAL(23,10) DEFAULT 0,
  ffee DECIMAL(23,10) DEFAULT 0,
  funitfee DECIMAL(23,10) DEFAULT 0,
  fprocesscost DECIMAL(23,10) DEFAULT 0,
  funitprocesscost DECIMAL(23,10) DEFAULT 0,
  fmanufacturecost DECIMAL(23,10) DEFAULT 0,
  funitmanufacturecost DECIMAL(23,10) DEFAULT 0,
  fresource DECIMAL(23,10) DEFAULT 0,
  funitresource DECIMAL(23,10) DEFAULT 0,
  fcostpricesource VARCHAR(255),
  fdesignatedcost VARCHAR(1),
  fcostsrc VARCHAR(50)
);
CREATE TABLE t_cal_costrecord_detail (
  fdetailid BIGINT NOT NULL PRIMARY KEY,
  fentryid BIGINT NOT NULL DEFAULT 0,
  fcostsubelementid BIGINT NOT NULL DEFAULT 0,
  factualcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  funitactualcost DECIMAL(23,10) DEFAULT 0,
  fbaseqty DECIMAL(23,10) DEFAULT 0
);
CREATE TABLE t_cal_costadjustbillentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fadjustamt DECIMAL(23,10) DEFAULT 0
);
CREATE TABLE t_cal_costadjust_detail (
  fdetailid BIGINT NOT NULL PRIMARY KEY,
  fentryid BIGINT NOT NULL DEFAULT 0,
  fcostelementid BIGINT NOT NULL DEFAULT 0,
  fcostsubelementid BIGINT NOT NULL DEFAULT 0,
  fmaterialid BIGINT NOT NULL DEFAULT 0,
  fadjustamt DECIMAL(23,10) DEFAULT 0,
  fcurrencyid BIGINT NOT NULL DEFAULT 0
);
CREATE TABLE t_cal_initbill_detail (
  fdetailid BIGINT NOT NULL PRIMARY KEY
);
CREATE TABLE t_cal_stdcostdiffentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fsubentryentity VARCHAR,
  fadjustamt DECIMAL(23,10) DEFAULT 0,
  fdiff_g DECIMAL(23,10) DEFAULT 0,
  fdiff_h DECIMAL(23,10) DEFAULT 0,
  fdiff_k DECIMAL(23,10) DEFAULT 0,
  fdiff_p DECIMAL(23,10) DEFAULT 0,
  fdiff_q DECIMAL(23,10) DEFAULT 0,
  fdiff_r DECIMAL(23,10) DEFAULT 0,
  fdiff_m DECIMAL(23,10) DEFAULT 0,
  fdiff_s DECIMAL(23,10) DEFAULT 0,
  fdiff_t DECIMAL(23,10) DEFAULT 0,
  fdiff_c DECIMAL(23,10) DEFAULT 0,
  fdiff_x DECIMAL(23,10) DEFAULT 0,
  fdiff_w DECIMAL(23,10) DEFAULT 0,
  fdiff_y DECIMAL(23,10) DEFAULT 0
);
CREATE TABLE t_cal_stopsyncset (
  fid BIGINT NOT NULL PRIMARY KEY,
  ffailbill_tag VARCHAR
);
CREATE TABLE t_cal_businesslog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbizbillid BIGINT NOT NULL DEFAULT 0,
  fsuccess VARCHAR(1),
  flog VARCHAR(2000),
  flog_tag VARCHAR,
  fisclose VARCHAR(1),
  fcalstatus VARCHAR(1)
);
CREATE TABLE t_im_invdbparam (
  fid BIGINT NOT NULL PRIMARY KEY,
  forgid BIGINT NOT NULL DEFAULT 0,
  fkey VARCHAR(100),
  fvalue VARCHAR(255)
);
CREATE TABLE t_cal_balance (
  fid BIGINT NOT NULL PRIMARY KEY,
  fendperiod BIGINT NOT NULL DEFAULT 0,
  fperiodbeginqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fbeginstandardcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodbeginactualcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodbegincostdiff DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearinqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearinstandradcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearinactualcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearincostdiff DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearissueqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearissuestandradcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearissueactualcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearissuecostdiff DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodendqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodendstandardcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodendactualcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodendcostdiff DECIMAL(23,10) NOT NULL DEFAULT 0
);
CREATE TABLE t_cal_balance_detail (
  fid BIGINT NOT NULL,
  fcostsubelementid BIGINT NOT NULL,
  fperiodbeginqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fbeginstandardcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodbeginactualcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodbegincostdiff DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearinqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearinstandradcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearinactualcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearincostdiff DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearissueqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearissuestandradcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearissueactualcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fyearissuecostdiff DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodendqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodendstandardcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodendactualcost DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodendcostdiff DECIMAL(23,10) NOT NULL DEFAULT 0,
  PRIMARY KEY (fid, fcostsubelementid)
);
CREATE TABLE t_cal_purpricediff (
  fid BIGINT NOT NULL PRIMARY KEY,
  fendperiod BIGINT NOT NULL DEFAULT 0,
  fperiodbegincostdiff DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodendcostdiff DECIMAL(23,10) NOT NULL DEFAULT 0
);
CREATE TABLE t_cal_purdiff_detail (
  fbalid BIGINT NOT NULL,
  fcostsubelementid BIGINT NOT NULL,
  fperiodbegincostdiff DECIMAL(23,10) NOT NULL DEFAULT 0,
  fperiodendcostdiff DECIMAL(23,10) NOT NULL DEFAULT 0,
  PRIMARY KEY (fbalid, fcostsubelementid)
);
