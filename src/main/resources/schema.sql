-- The database the plug-ins' jobs use (H2 in SQL Server mode). Each table holds the columns the code reads
-- and writes; a run's data file fills them.

-- settings (Prefer.get reads realvalue by code)
create table PT_Csgl (cGUID varchar(40), code varchar(100) primary key, name varchar(200), realvalue varchar(400));

-- system start-up per subsystem (GL, CA, SC, IA)
create table CO_SysInit (cGUID varchar(40) primary key, cSubSysCode varchar(10), iInitState varchar(2), iYear int, iMonth int);
create table GL_Period (cGUID varchar(40) primary key, iYear int, iMonth int, iLeaf int default 1, dBeginDate date, dEndDate date);
create table CA_InitBankBookPara (cGUID varchar(40) primary key, cBankAccGUID varchar(40));

-- archives and their class trees (a class's cParentID is '000000' at the top)
create table CM_MatClass (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cParentID varchar(40));
create table CM_Material (cGUID varchar(40) primary key, cCode varchar(60), cMatCode varchar(60), cName varchar(200), cMatName varchar(200),
	cMatCGUID varchar(40), cSpec varchar(200), cUnitGUID varchar(40), cClassGUID varchar(40), iStatus int default 1);
create table CM_CustomerClass (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cParentID varchar(40));
create table CM_Customer (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cClassGUID varchar(40), iStatus int default 1);
create table CM_SupplierClass (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cParentID varchar(40));
create table CM_Supplier (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cClassGUID varchar(40), iStatus int default 1);
create table CM_Department (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200));
create table CM_Employee (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cDeptGUID varchar(40), cPhone varchar(60));

-- bills and the vouchers made from them
create table CO_RelationMain (cGUID varchar(40) primary key, cSMainID varchar(40), cSBillType varchar(20), cDMainID varchar(40),
	cDBillType varchar(20), cCreateType varchar(20));
create table ST_StkRecord (cGUID varchar(40) primary key, cBillCode varchar(60), cBillType varchar(20), dDate date, cStoreGUID varchar(40),
	iRSFlag int, iAuditStatus int default 0, cAuditorGUID varchar(40), cCreatorGUID varchar(40), cRemark varchar(400), cTimeStamp varchar(40));

-- misc receivable (cFlag AR) and payable (cFlag AP) bills
create table AP_MiscPay (cGUID varchar(40) primary key, cFlag varchar(4), iNumber int, cBillCode varchar(60), dVouDate date,
	iPartnerType int, cPartnerGUID varchar(40), cEmpGUID varchar(40), cDeptGUID varchar(40), iAMT decimal(21,6),
	cCreatorGUID varchar(40), cAuditorGUID varchar(40), iAuditStatus int default 0, cRemark varchar(400), cTimeStamp varchar(40));
create table AP_MiscPayLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int, cCarriageGUID varchar(40),
	iQTY decimal(21,6), iUnitPrice decimal(21,6), iAMT decimal(21,6));
