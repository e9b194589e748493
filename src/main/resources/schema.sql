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

-- cost adjustment bills (cBillType 092 in, 093 out) and their rows
create table if not exists IA_Adjust (cGUID varchar(40) primary key, cBillCode varchar(60), cBillType varchar(20), iRSFlag int, dDate date,
	cDeptGUID varchar(40), cEmpGUID varchar(40), cStoreGUID varchar(40), iAuto int default 0, iAuditStatus int default 0, cAuditorGUID varchar(40),
	cCreator varchar(40), cRemark varchar(400), cTimeStamp varchar(40), iAccountflag int default 0);
create table if not exists IA_AdjustLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), cMatGUID varchar(40), iAMT decimal(21,6),
	cInVouchCode varchar(60), cJustInId varchar(40), cBatchGUID varchar(40), cItemClassGUID varchar(40), cItemGUID varchar(40), cTimeStamp varchar(40),
	iAccountflag int default 0);

-- stores (iCtrlStoreQTY 1: negative stock allowed) and the stock on hand per store, material and batch (020 StockAccount)
create table if not exists CM_Storehouse (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), iCtrlStoreQTY int default 0);
create table if not exists ST_CurAccount (cGUID varchar(40) primary key, cStoreGUID varchar(40), cMatID varchar(40), cBatchGUID varchar(60),
	cMUnitGUID varchar(40), iCurQuan decimal(21,6) default 0, iCost decimal(21,6) default 0, iUnitCost decimal(21,6), dProDate date, dOverDate date,
	iGuaranteePeriod int);
create table if not exists GL_Currency (cGUID varchar(40) primary key, cCode varchar(20), cName varchar(60), iNative int default 0);
alter table CM_Material add column if not exists iBatchFlag int default 0;
alter table CM_Material add column if not exists iGuaranteeFlag int default 0;
alter table ST_StkRecord add column if not exists cBusType varchar(20);
alter table ST_StkRecord add column if not exists iRedFlag int default 0;
alter table ST_StkRecord add column if not exists iInitFlag int default 0;
alter table ST_StkRecord add column if not exists iCurAccountFlag int default 0;
alter table ST_StkRecord add column if not exists iAccountflag int default 0;
alter table ST_StkRecord add column if not exists cSysType varchar(10);
alter table ST_StkRecord add column if not exists cSupGUID varchar(40);
alter table ST_StkRecord add column if not exists cDeptGUID varchar(40);
alter table ST_StkRecord add column if not exists cEmpGUID varchar(40);
alter table ST_StkRecord add column if not exists cCurGUID varchar(40);
alter table ST_StkRecord add column if not exists iCurRate decimal(21,6);

alter table CM_Material add column if not exists iPrecision smallint default 0;

-- consignment-purchase settlement bills (PU_CSESettleBill, type 340), their rows, and the rows that tie each settled
-- quantity to a consignment-in or return line (ST_CSESettleBillAssistLine)
create table if not exists PU_CSESettleBill (cGUID varchar(40) primary key, cBillCode varchar(60), cBillType varchar(20) default '340',
	iNumber varchar(20), dDate date, cSupGUID varchar(40), cDeptGUID varchar(40), cEmpGUID varchar(40), cCreatorGUID varchar(40),
	cAuditorGUID varchar(40), iAuditStatus int default 0, dAuditDate date, cPosterGUID varchar(40), iAccountflag int default 0,
	dAccountDate date, iSettleAssist int, iPayStop int default 0, cReviserGUID varchar(40), cAddTel varchar(60), cMobile varchar(60),
	cInvCode varchar(60), cRemark varchar(400), iPrintCount int default 0, cTimeStamp varchar(40));
create table if not exists PU_CSESettleBillLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int, cMatGUID varchar(40),
	cBatchGUID varchar(60), iUnitQTY decimal(21,6), iChangeRate decimal(21,6) default 1, iUnitPrice decimal(21,6), iTaxPrice decimal(21,6),
	iAMT decimal(21,6), iTotal decimal(21,6), iPayAMT decimal(21,6) default 0, cSourceType varchar(20), csrcHeadGUID varchar(400),
	csrcLineGUID varchar(400), cInStoreGUID varchar(40), iAccountflag int default 0, cRemark varchar(400),
	cDefine1 varchar(200), cDefine2 varchar(200), cDefine3 varchar(200), cDefine4 varchar(200), cDefine5 varchar(200),
	cDefine6 varchar(200), cDefine7 varchar(200), cDefine8 varchar(200), cDefine9 varchar(200), cDefine10 varchar(200),
	cDefine11 varchar(200), cDefine12 varchar(200), cDefine13 varchar(200), cDefine14 varchar(200), cDefine15 varchar(200),
	cDefine16 varchar(200), cDefine17 varchar(200), cDefine18 varchar(200), cDefine19 varchar(200), cDefine20 varchar(200));
create table if not exists ST_CSESettleBillAssistLine (cGUID varchar(40) primary key, iNumber int, cSettlebillGUID varchar(40),
	cLineID varchar(40), iSettleSort int, cMatGUID varchar(40), iSettleQTY decimal(21,6), iSettleAmount decimal(21,6),
	iSettleTotal decimal(21,6), iSettleObject varchar(4), cSettleObjectGUID varchar(40), cSettleObjectLineGUID varchar(40),
	iReciveAmount decimal(21,6), cStoreGUID varchar(40), cTimeStamp varchar(40));
-- stock bill rows (consignment-in 013 and return 014 are settled); iSettleQTY: quantity settled so far
create table if not exists ST_StkRecordLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int, cMatGUID varchar(40),
	cBatchGUID varchar(60), iUnitQTY decimal(21,6), iMUnitPrice decimal(21,6), iSettleQTY decimal(21,6) default 0,
	iSettleFlag varchar(2) default '0', cTimeStamp varchar(40));
alter table ST_StkRecordLine add column if not exists cHeadGUID varchar(40);
alter table ST_StkRecordLine add column if not exists cMatGUID varchar(40);
alter table ST_StkRecordLine add column if not exists cBatchGUID varchar(60);
alter table ST_StkRecordLine add column if not exists iUnitQTY decimal(21,6);
alter table ST_StkRecordLine add column if not exists iMUnitPrice decimal(21,6);
alter table ST_StkRecordLine add column if not exists iSettleQTY decimal(21,6) default 0;
alter table ST_StkRecordLine add column if not exists iSettleFlag varchar(2) default '0';
alter table ST_StkRecordLine add column if not exists cTimeStamp varchar(40);
alter table ST_StkRecord add column if not exists iPrintCount int default 0;
alter table CM_Material add column if not exists iCalWay int;
alter table CM_Material add column if not exists cSupGUID varchar(40);
-- bill relations: how a bill made from others (cCreateType) writes its quantities back to its sources, and one row per
-- linked pair of lines (iExeValue: the written-back values, one per cDQuanField, joined by ';')
create table if not exists CO_Relation (cGUID varchar(40), cCreateType varchar(20), cTypeNote varchar(200),
	cSMainTable varchar(100), cSLineTable varchar(100), cDMainTable varchar(100), cDLineTable varchar(100), cSQuanField varchar(100),
	cSTotalField varchar(400), cDQuanField varchar(400), cSToDQuanField varchar(400), cCanBeOverQty varchar(100), operBySource varchar(4),
	cCheckMustCols varchar(400), cCheckNotMustCols varchar(400));
create table if not exists CO_RelationDetail (cGUID varchar(40) primary key, cSLineID varchar(40), iExeValue varchar(400), cDLineID varchar(40),
	cCreateType varchar(20), cSMainID varchar(40), cMatGUID varchar(40), cDMainID varchar(40));
-- the settle-by-out second search list (rows of one day, iSearchFlag yyyy-MM-dd)
create table if not exists TMP_A3_Settle2ndSearch (cguid varchar(40) primary key, cBillCode varchar(60), dDate date, cMatGUID varchar(40),
	iUnitQTY decimal(21,6), iBatchFlag varchar(2), cSupGUID varchar(40), iSearchFlag varchar(20));
-- the web version tag
create table if not exists versionInfo (cWebVersion varchar(60));

-- stock bill rows as 020 posts them (StockAccount: store, quantity, cost/amount, batch, dates; InitSavePlugin: unit and defines)
alter table ST_StkRecordLine add column if not exists cStoreGUID varchar(40);
alter table ST_StkRecordLine add column if not exists cUnitGUID varchar(40);
alter table ST_StkRecordLine add column if not exists cMUnitGUID varchar(40);
alter table ST_StkRecordLine add column if not exists iChangeRate decimal(21,6);
alter table ST_StkRecordLine add column if not exists iQTY decimal(21,6);
alter table ST_StkRecordLine add column if not exists iUnitQTY decimal(21,6);
alter table ST_StkRecordLine add column if not exists iUnitPrice decimal(21,6);
alter table ST_StkRecordLine add column if not exists iAMT decimal(21,6);
alter table ST_StkRecordLine add column if not exists iCost decimal(21,6);
alter table ST_StkRecordLine add column if not exists iUnitCost decimal(21,6);
alter table ST_StkRecordLine add column if not exists dOverDate date;
alter table ST_StkRecordLine add column if not exists dProduction date;
alter table ST_StkRecordLine add column if not exists iGuaranteeDays int;
alter table ST_StkRecordLine add column if not exists iAccountflag int default 0;

-- assembly (cBillType 074) and disassembly (075) bills; row iType 1 is the assembled item, the others its parts;
-- cStkID/cStkLineID: the stock bill and line made at audit
create table if not exists ST_Assembly (cGUID varchar(40) primary key, cBillType varchar(20), dDate date, cDeptGUID varchar(40),
	cEmpGUID varchar(40), cCurGUID varchar(40), iCurRate decimal(21,6), cInTypeID varchar(40), cOutTypeID varchar(40),
	iAuditStatus int default 0, cAuditorGUID varchar(40), cCreatorGUID varchar(40));
create table if not exists ST_AssemblyLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iType int, cMatGUID varchar(40),
	cStoreGUID varchar(40), cUnitGUID varchar(40), iChangeRate decimal(21,6), iUnitQTY decimal(21,6), iQTY decimal(21,6),
	iUnitPrice decimal(21,6), iMUnitPrice decimal(21,6), iAMT decimal(21,6), cBatchGUID varchar(60), dOverDate date, dProduction date,
	cStkID varchar(40), cStkLineID varchar(40));
-- stock in/out types (iRsFlag 1 in, 0 out); units; bills of materials and their component lines; settlement modes
create table if not exists CO_InOutType (cGUID varchar(40) primary key, iRsFlag int);
create table if not exists CM_Unit (cGUID varchar(40) primary key, cName varchar(60));
create table if not exists MA_BOM (cGUID varchar(40) primary key, cMatGUID varchar(40), cStoreGUID varchar(40), iQTY decimal(21,6));
create table if not exists MA_BOMLINE (cGUID varchar(40) primary key, cHeadGUID varchar(40), cCMatGUID varchar(40), iQTY decimal(21,6),
	cStoreGUID varchar(40));
create table if not exists CA_SettleMode (cGUID varchar(40) primary key, cName varchar(60));
create table if not exists CM_AreaClass (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200));
-- user and role permissions (e.g. A3_DisplaySAPrice, A3_DisplaySACost)
create table if not exists pl_user_perm (cuser varchar(40), cperm varchar(100));
create table if not exists pl_user_role (cuser varchar(40), crole varchar(40));
create table if not exists pl_role_perm (crole varchar(40), cperm varchar(100));
-- material: assembly item flag, reference price, sub-unit and rate flags (iRateFlag 2: floating rate)
alter table CM_Material add column if not exists iAssembly int default 0;
alter table CM_Material add column if not exists iRefPrice decimal(21,6);
alter table CM_Material add column if not exists iSubUnit int default 0;
alter table CM_Material add column if not exists iRateFlag int default 1;
alter table CM_Customer add column if not exists cAreaID varchar(40);
alter table ST_StkRecord add column if not exists iNumber varchar(20);
alter table ST_StkRecord add column if not exists cIOTypeID varchar(40);
alter table ST_StkRecord add column if not exists cCustGUID varchar(40);
alter table ST_StkRecordLine add column if not exists iQuotedAMT decimal(21,6);
alter table ST_StkRecordLine add column if not exists iDisAMT decimal(21,6);
alter table ST_StkRecordLine add column if not exists iTotal decimal(21,6);

-- consignment out (023), its return (024) and opening balance: head and row columns; a row's iSettleQTY/iSettleTotal
-- are what settlements have taken from it so far (iUnitQTY units)
alter table ST_StkRecord add column if not exists cCustGUID varchar(40);
alter table ST_StkRecord add column if not exists cLinkman varchar(60);
alter table ST_StkRecord add column if not exists cAddTel varchar(60);
alter table ST_StkRecord add column if not exists cMobile varchar(60);
alter table ST_StkRecord add column if not exists cInvCode varchar(60);
alter table ST_StkRecord add column if not exists dPayLimit date;
alter table ST_StkRecord add column if not exists cFreightGUID varchar(40);
alter table ST_StkRecord add column if not exists cReviserGUID varchar(40);
alter table ST_StkRecordLine add column if not exists iTaxRate decimal(21,6);
alter table ST_StkRecordLine add column if not exists iTaxPrice decimal(21,6);
alter table ST_StkRecordLine add column if not exists iTax decimal(21,6);
alter table ST_StkRecordLine add column if not exists iTotal decimal(21,6);
alter table ST_StkRecordLine add column if not exists iQuotedPrice decimal(21,6);
alter table ST_StkRecordLine add column if not exists iDisRate decimal(21,6);
alter table ST_StkRecordLine add column if not exists iSettleTotal decimal(21,6) default 0;
alter table ST_StkRecordLine add column if not exists cRemark varchar(400);
alter table ST_StkRecordLine add column if not exists cDefine1 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine2 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine3 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine4 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine5 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine6 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine7 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine8 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine9 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine10 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine11 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine12 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine13 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine14 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine15 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine16 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine17 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine18 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine19 varchar(200);
alter table ST_StkRecordLine add column if not exists cDefine20 varchar(200);
-- consignment sales: customer credit (iCreDate: days) and discount, material prices and units (cClassGUID: the unit class)
alter table CM_Customer add column if not exists iCreLimit decimal(21,6);
alter table CM_Customer add column if not exists iCreDate smallint;
alter table CM_Customer add column if not exists iDisRate decimal(21,6);
alter table CM_Material add column if not exists cSaUGUID varchar(40);
alter table CM_Material add column if not exists iSalPrice decimal(21,6);
alter table CM_Material add column if not exists iRetailPrice decimal(21,6);
alter table CM_Material add column if not exists iLowPrice decimal(21,6);
alter table CM_Material add column if not exists iTaxRate decimal(21,6);
alter table CM_Material add column if not exists iSubUnit int default 0;
create table if not exists CM_Unit (cGUID varchar(40) primary key);
alter table CM_Unit add column if not exists cName varchar(60);
alter table CM_Unit add column if not exists cClassGUID varchar(40);
alter table CM_Unit add column if not exists iChangeRate decimal(21,6) default 1;
alter table CM_Unit add column if not exists iStatus int default 1;
-- free items (cIDFieldName: the row field, cFree1..cFree10) a material must carry
create table if not exists CM_FreeTypeDefine (cGUID varchar(40) primary key);
alter table CM_FreeTypeDefine add column if not exists cName varchar(60);
alter table CM_FreeTypeDefine add column if not exists cIDFieldName varchar(40);
create table if not exists CM_MatFreeDefine (cGUID varchar(40) primary key);
alter table CM_MatFreeDefine add column if not exists cMatGUID varchar(40);
alter table CM_MatFreeDefine add column if not exists cFreeTypeGUID varchar(40);
alter table CM_MatFreeDefine add column if not exists iStatus int default 1;
-- sale prices: customer or customer-class prices, promotions, quantity discounts
create table if not exists SA_CustPrice (cGUID varchar(40) primary key);
alter table SA_CustPrice add column if not exists cMatGUID varchar(40);
alter table SA_CustPrice add column if not exists cCustGUID varchar(40);
alter table SA_CustPrice add column if not exists cCustClassGUID varchar(40);
alter table SA_CustPrice add column if not exists cUnitGUID varchar(40);
alter table SA_CustPrice add column if not exists iQuotedPrice decimal(21,6);
create table if not exists SA_PromRule (cGUID varchar(40) primary key);
alter table SA_PromRule add column if not exists cCustGUID varchar(40);
alter table SA_PromRule add column if not exists dStartDate date;
alter table SA_PromRule add column if not exists dEndDate date;
alter table SA_PromRule add column if not exists iEnableStatus int default 0;
create table if not exists SA_PromRuleLine (cGUID varchar(40) primary key);
alter table SA_PromRuleLine add column if not exists cHeadGUID varchar(40);
alter table SA_PromRuleLine add column if not exists cMatGUID varchar(40);
alter table SA_PromRuleLine add column if not exists iOrigPrice decimal(21,6);
alter table SA_PromRuleLine add column if not exists iDisRate decimal(21,6);
create table if not exists SA_MatDisRate (cGUID varchar(40) primary key, cCustGUID varchar(40), cMatGUID varchar(40), iQtyFrom decimal(21,6),
	iQtyTo decimal(21,6), iDisRate decimal(21,6));
-- rights read by DisplayInfoGetFetcher (cperm A3_DisplaySAPrice, A3_DisplaySACost)
create table if not exists pl_user_perm (cuser varchar(40), cperm varchar(100));
create table if not exists pl_user_role (cuser varchar(40), crole varchar(40));
create table if not exists pl_role_perm (crole varchar(40), cperm varchar(100));
-- consignment-sales settlement (350) and its rows; iPayStop 1 = receipts stopped
create table if not exists SA_CSSettleBill (cGUID varchar(40) primary key, cBillCode varchar(60), cBillType varchar(20) default '350',
	dDate date, cCustGUID varchar(40), cDeptGUID varchar(40), cEmpGUID varchar(40), iSettleTotal decimal(21,6), iCommission decimal(21,6),
	iARTotal decimal(21,6), iReceiveTotal decimal(21,6) default 0, iPayStop int default 0, iAuditStatus int default 0, cAuditorGUID varchar(40),
	dAuditDate date, cPosterGUID varchar(40), dAccountDate date, iYear int, iMonth int, iAccountflag int default 0, cCreatorGUID varchar(40),
	cReviserGUID varchar(40), cAddTel varchar(60), cMobile varchar(60), cInvCode varchar(60), cRemark varchar(400), cTimeStamp varchar(40));
create table if not exists SA_CSSettleBillLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int, cMatGUID varchar(40),
	cStoreGUID varchar(40), cBatchGUID varchar(60), cUnitGUID varchar(40), iChangeRate decimal(21,6), iQTY decimal(21,6), iUnitQTY decimal(21,6),
	iTaxRate decimal(21,6), iUnitPrice decimal(21,6), iTaxPrice decimal(21,6), iAMT decimal(21,6), iTax decimal(21,6), iTotal decimal(21,6),
	iUnitCost decimal(21,6), iCost decimal(21,6), cSourceType varchar(20), csrcHeadGUID varchar(400), csrcLineGUID varchar(400),
	iAccountflag int default 0, cRemark varchar(400), cDefine1 varchar(200), cDefine2 varchar(200), cDefine3 varchar(200), cDefine4 varchar(200),
	cDefine5 varchar(200), cDefine6 varchar(200), cDefine7 varchar(200), cDefine8 varchar(200), cDefine9 varchar(200), cDefine10 varchar(200),
	cDefine11 varchar(200), cDefine12 varchar(200), cDefine13 varchar(200), cDefine14 varchar(200), cDefine15 varchar(200),
	cDefine16 varchar(200), cDefine17 varchar(200), cDefine18 varchar(200), cDefine19 varchar(200), cDefine20 varchar(200));
-- the sales ledger of consignment bills: a row per bill row, iRSFlag 0 sent out, 1 settled; cStkGUID the bill
create table if not exists SA_SubsidiaryLedger (cGUID varchar(40) primary key, cTimeStamp varchar(40), iNumber int, iRSFlag int,
	cStkGUID varchar(40), cStkLineGUID varchar(40), cBillType varchar(20), cBillCode varchar(60), dDate date, cCustGUID varchar(40),
	cMatGUID varchar(40), cStoreGUID varchar(40), cBatchGUID varchar(60), cUnitGUID varchar(40), iQTY decimal(21,6), iUnitQTY decimal(21,6),
	iUnitPrice decimal(21,6), iAMT decimal(21,6), iTax decimal(21,6), iTotal decimal(21,6), iCost decimal(21,6));
-- bill relations as the grid fillers read them (columns copied to the header, grid column definitions, merge column)
alter table CO_Relation add column if not exists cColUpdateToBasicW varchar(400);
alter table CO_Relation add column if not exists cGridColumnDef varchar(2000);
alter table CO_Relation add column if not exists cUninColumn varchar(100);
alter table CO_Relation add column if not exists cUnionColCondition varchar(400);

-- purchase and consignment-purchase bills (issue 6): header contact/payment fields, iPayStop 1 = payment stopped
alter table ST_StkRecord add column if not exists iPayStop int default 0;
alter table ST_StkRecordLine add column if not exists csrcLineGUID varchar(400);
-- a bill's settlement lines (pay lines) and the multi-settlement dialog's kept lines (cTimeStamp: the key the dialog returns)
create table if not exists ST_StkRecordPayLine (cGUID varchar(40) primary key);
alter table ST_StkRecordPayLine add column if not exists cHeadGUID varchar(40);
alter table ST_StkRecordPayLine add column if not exists iNumber int;
alter table ST_StkRecordPayLine add column if not exists cSettleTypeGUID varchar(40);
alter table ST_StkRecordPayLine add column if not exists iAMT decimal(21,6);
alter table ST_StkRecordPayLine add column if not exists cPayBankActNub varchar(60);
alter table ST_StkRecordPayLine add column if not exists cPayNoteNub varchar(60);
alter table ST_StkRecordPayLine add column if not exists cTimeStamp varchar(40);
create table if not exists TMP_A3_StkRecordPayLine (cGUID varchar(40) primary key);
alter table TMP_A3_StkRecordPayLine add column if not exists cHeadGUID varchar(40);
alter table TMP_A3_StkRecordPayLine add column if not exists iNumber int;
alter table TMP_A3_StkRecordPayLine add column if not exists cSettleTypeGUID varchar(40);
alter table TMP_A3_StkRecordPayLine add column if not exists iAMT decimal(21,6);
alter table TMP_A3_StkRecordPayLine add column if not exists cPayBankActNub varchar(60);
alter table TMP_A3_StkRecordPayLine add column if not exists cPayNoteNub varchar(60);
alter table TMP_A3_StkRecordPayLine add column if not exists cTimeStamp varchar(40);
alter table TMP_A3_StkRecordPayLine add column if not exists dTMPDate datetime;
-- payment bills (cFlag AP) and their lines (cVouGUID: the bill paid; cInvGUID: the bill a payment was made from)
create table if not exists AP_Payment (cGUID varchar(40) primary key);
alter table AP_Payment add column if not exists cFlag varchar(4);
alter table AP_Payment add column if not exists cSupGUID varchar(40);
alter table AP_Payment add column if not exists iPayAMT decimal(21,6);
alter table AP_Payment add column if not exists iAuditStatus int default 0;
alter table AP_Payment add column if not exists cInvGUID varchar(40);
create table if not exists AP_PaymentLine (cGUID varchar(40) primary key);
alter table AP_PaymentLine add column if not exists cHeadGUID varchar(40);
alter table AP_PaymentLine add column if not exists cVouGUID varchar(40);
-- material: consignment flag (1), tax rate, purchase unit, highest purchase price, barcode
alter table CM_Material add column if not exists iEntrust int default 0;
alter table CM_Material add column if not exists cPuUnitGUID varchar(40);
alter table CM_Material add column if not exists iMaxPrice decimal(21,6);
alter table CM_Material add column if not exists cBarCode varchar(60);
-- supplier: default department, employee and area; areas
alter table CM_Supplier add column if not exists cDeptGUID varchar(40);
alter table CM_Supplier add column if not exists cEmpGUID varchar(40);
alter table CM_Supplier add column if not exists cAreaGUID varchar(40);
create table if not exists CM_Area (cGUID varchar(40) primary key);
alter table CM_Area add column if not exists cCode varchar(60);
alter table CM_Area add column if not exists cName varchar(200);
-- supplier prices: a head per supplier and material, tiers by purchase-unit quantity
create table if not exists PU_Price (cGUID varchar(40) primary key);
alter table PU_Price add column if not exists cSupGUID varchar(40);
alter table PU_Price add column if not exists cMatGUID varchar(40);
create table if not exists PU_SupplierPrice (cGUID varchar(40) primary key);
alter table PU_SupplierPrice add column if not exists cHeadGUID varchar(40);
alter table PU_SupplierPrice add column if not exists iFromOrdQTY decimal(21,6);
alter table PU_SupplierPrice add column if not exists iToOrdQTY decimal(21,6);
alter table PU_SupplierPrice add column if not exists iUnitPrice decimal(21,6);
alter table PU_SupplierPrice add column if not exists iTaxPrice decimal(21,6);
-- user-defined field labels of a form format
create table if not exists CM_FormatConfig (cGUID varchar(40) primary key);
alter table CM_FormatConfig add column if not exists cFormID varchar(100);
alter table CM_FormatConfig add column if not exists cItemGUID varchar(100);
alter table CM_FormatConfig add column if not exists cItemVName varchar(200);

-- 020 stock bills: opening, other in/out (tax and foreign-currency columns of a row), stock check and transfer
alter table ST_StkRecordLine add column if not exists iUnitPrice_F decimal(21,6);
alter table ST_StkRecordLine add column if not exists iAMT_F decimal(21,6);
alter table ST_StkRecordLine add column if not exists iTax_F decimal(21,6);
alter table ST_StkRecordLine add column if not exists iTotal_F decimal(21,6);
alter table CM_Unit add column if not exists iStatus int default 1;
alter table CM_Material add column if not exists iGuaranteePeriod int;
alter table CM_Material add column if not exists cUnitClassGUID varchar(40);
create table if not exists CM_MatUnitRate (cGUID varchar(40) primary key, cMatGUID varchar(40), cUnitGUID varchar(40), cUnitName varchar(60),
	iChangeRate decimal(21,6));
create table if not exists ST_StkCheck (cGUID varchar(40) primary key, cBillCode varchar(60), dDate date, cStoreGUID varchar(40), cSupGUID varchar(40),
	cDeptGUID varchar(40), cEmpGUID varchar(40), cCreatorGUID varchar(40), cAuditorGUID varchar(40), iAuditStatus int default 0,
	cStkOutID varchar(40), cStkInID varchar(40), cRemark varchar(400), cTimeStamp varchar(40));
create table if not exists ST_StkCheckLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int, cMatGUID varchar(40),
	cUnitGUID varchar(40), cMUnitGUID varchar(40), iChangeRate decimal(21,6), cBatchGUID varchar(60), dProduction date, dOverDate date,
	iGuaranteeDays int, iAccQTY decimal(21,6), iRealQTY decimal(21,6), iAAccQTY decimal(21,6), iARealQTY decimal(21,6), iPrice decimal(21,6),
	iAPrice decimal(21,6), iAccAMT decimal(21,6), iDifAMT decimal(21,6));
create table if not exists ST_StkTrans (cGUID varchar(40) primary key, cBillCode varchar(60), dDate date, cOutStoreGUID varchar(40),
	cInStoreGUID varchar(40), cDeptGUID varchar(40), cEmpGUID varchar(40), cCreatorGUID varchar(40), cAuditorGUID varchar(40),
	iAuditStatus int default 0, cStkOutID varchar(40), cStkInID varchar(40), cRemark varchar(400), cTimeStamp varchar(40));
create table if not exists ST_StkTransLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int, cMatGUID varchar(40),
	cUnitGUID varchar(40), cAUnitGUID varchar(40), iChangeRate decimal(21,6), iQTY decimal(21,6), iAQTY decimal(21,6), cBatchGUID varchar(60),
	dProduction date, dOverDate date, iGuaranteeDays int, iOutUnitPrice decimal(21,6), iAOutUnitPrice decimal(21,6), iOutAMT decimal(21,6),
	iInUnitPrice decimal(21,6), iAInUnitPrice decimal(21,6), iInAMT decimal(21,6), cBarCode varchar(60));
-- stock positions of a bill (cstkguid: the stock bill)
create table if not exists ST_MatPosition (cGUID varchar(40) primary key, cstkguid varchar(40), cPositionGUID varchar(40), cMatGUID varchar(40),
	iQTY decimal(21,6));
-- work tables of the stock reports: ledger rows, permitted stores (cDefine1), age buckets; rows of one run share cTimeStamp
create table if not exists ST_StoreMatCountTMP (cGUID varchar(40) primary key, iYear varchar(20), period varchar(20), dDate varchar(20),
	cBillCode varchar(60), cDefine1 varchar(200), cDefine2 varchar(200), cDefine3 varchar(200), custsup varchar(200), cMatGUID varchar(40),
	cBusName varchar(60), cStoreName varchar(200), iInQTY decimal(21,6), iInUnitPrice decimal(21,6), iInAMT decimal(21,6), iOutQTY decimal(21,6),
	iOutUnitPrice decimal(21,6), iOutAMT decimal(21,6), iEndQTY decimal(21,6), iEndPrice decimal(21,6), iEndAMT decimal(21,6),
	iStkInQTY decimal(21,6), iStkInUnitPrice decimal(21,6), iStkOutQTY decimal(21,6), iStkOutUnitPrice decimal(21,6), iStkEndQTY decimal(21,6),
	iStkEndPrice decimal(21,6), iPrecision int, insertDate varchar(30), cTimeStamp varchar(40));
create table if not exists ST_StoreAgeTMP (cGUID varchar(40) primary key, cMatGUID varchar(40), cStoreGUID varchar(40), cTimeStamp varchar(40),
	cBatchGUID varchar(60), dDate date, iQTY0 decimal(21,6), iAMT0 decimal(21,6), iQTY1 decimal(21,6), iAMT1 decimal(21,6), iQTY2 decimal(21,6),
	iAMT2 decimal(21,6), iQTY3 decimal(21,6), iAMT3 decimal(21,6), iQTY4 decimal(21,6), iAMT4 decimal(21,6), iFlag int);

alter table CM_Supplier add column if not exists cTel varchar(60);
alter table CM_Supplier add column if not exists cEmpGUID varchar(40);

-- inventory costing (017): stock bill columns the posting reads and writes; iTempPrice/iTempAMT keep the line's price and
-- amount from before posting, so that unposting restores them
alter table ST_StkRecord add column if not exists iNoteType int;
alter table ST_StkRecord add column if not exists cPosterGUID varchar(40);
alter table ST_StkRecord add column if not exists dAccountDate date;
alter table ST_StkRecordLine add column if not exists iTempPrice decimal(21,6);
alter table ST_StkRecordLine add column if not exists iTempAMT decimal(21,6);
alter table IA_Adjust add column if not exists cPosterGUID varchar(40);
alter table IA_Adjust add column if not exists dAccountDate date;
-- bill type names (the costing error names the bill by its type)
create table if not exists CO_BillType (cCode varchar(20) primary key, cName varchar(200));
-- cost ledgers: one row per posted line (in or out side by iRSFlag), the balance per store and material, and the lots of
-- first-in-first-out materials (iCalWay 3): a lot with no out side is stock on hand, one with no in side is a negative balance
create table if not exists IA_SubsidiaryLedger (cGUID varchar(40) primary key, cHeadGUID varchar(40), iYear int, iMonth int, dAccountDate date,
	cBusType varchar(20), cBillCode varchar(60), cStkLineGUID varchar(40), cJustGUID varchar(40), dDate date, cBillType varchar(20),
	cStoreGUID varchar(40), cDeptGUID varchar(40), cMatGUID varchar(40), cIOTypeGUID varchar(40), cSupGUID varchar(40), cCustGUID varchar(40),
	cEmpGUID varchar(40), iInQTY decimal(21,6), iInUnitPrice decimal(21,6), iInAMT decimal(21,6), iOutQTY decimal(21,6),
	iOutUnitPrice decimal(21,6), iOutAMT decimal(21,6), cBatchGUID varchar(60), cPosterGUID varchar(40), cCreatorGUID varchar(40),
	cRemark varchar(400), cHeadRemark varchar(400), cItemClassGUID varchar(40), cItemGUID varchar(40), iRSFlag int, iSelfPriceFlag int,
	iSpecialAcct int, cTimeStamp varchar(40));
create table if not exists IA_GeneralLedger (cGUID varchar(40) primary key, cStoreGUID varchar(40), cMatGUID varchar(40), iYear int, iMonth int,
	iInQTY decimal(21,6), iInAMT decimal(21,6), iOutQTY decimal(21,6), iOutAMT decimal(21,6), iQTY decimal(21,6), iAMT decimal(21,6),
	iUnitPrice decimal(21,6), cStoreGroupGUID varchar(40), cTimeStamp varchar(40));
create table if not exists IA_AssistantLedger (cGUID varchar(40) primary key, iSplitNum int, cStoreGUID varchar(40), cMatGUID varchar(40),
	cInVouCode varchar(60), dInDate date, cInGUID varchar(40), dInKeepDate date, iInQTY decimal(21,6), iInUnitPrice decimal(21,6),
	iInAMT decimal(21,6), cOutVouCode varchar(60), dOutDate date, cOutGUID varchar(40), dOutKeepDate date, iOutQTY decimal(21,6),
	iOutUnitPrice decimal(21,6), iOutAMT decimal(21,6), cStoreGroupGUID varchar(40), cTimeStamp varchar(40));
-- work copies for the trial run of per-store costing (TmpAdjExecPlugin), and the lines it had to cost at 0
create table if not exists IA_Tmp_SubsidiaryLedger (cGUID varchar(40) primary key, cHeadGUID varchar(40), iYear int, iMonth int, dAccountDate date,
	cBusType varchar(20), cBillCode varchar(60), cStkLineGUID varchar(40), cJustGUID varchar(40), dDate date, cBillType varchar(20),
	cStoreGUID varchar(40), cDeptGUID varchar(40), cMatGUID varchar(40), cIOTypeGUID varchar(40), cSupGUID varchar(40), cCustGUID varchar(40),
	cEmpGUID varchar(40), iInQTY decimal(21,6), iInUnitPrice decimal(21,6), iInAMT decimal(21,6), iOutQTY decimal(21,6),
	iOutUnitPrice decimal(21,6), iOutAMT decimal(21,6), cBatchGUID varchar(60), cPosterGUID varchar(40), cCreatorGUID varchar(40),
	cRemark varchar(400), cHeadRemark varchar(400), cItemClassGUID varchar(40), cItemGUID varchar(40), iRSFlag int, iSelfPriceFlag int,
	iSpecialAcct int, cTimeStamp varchar(40));
create table if not exists IA_Tmp_GeneralLedger (cGUID varchar(40) primary key, cStoreGUID varchar(40), cMatGUID varchar(40), iYear int,
	iMonth int, iInQTY decimal(21,6), iInAMT decimal(21,6), iOutQTY decimal(21,6), iOutAMT decimal(21,6), iQTY decimal(21,6),
	iAMT decimal(21,6), iUnitPrice decimal(21,6), cStoreGroupGUID varchar(40), cTimeStamp varchar(40));
create table if not exists IA_Tmp_AssistantLedger (cGUID varchar(40) primary key, iSplitNum int, cStoreGUID varchar(40), cMatGUID varchar(40),
	cInVouCode varchar(60), dInDate date, cInGUID varchar(40), dInKeepDate date, iInQTY decimal(21,6), iInUnitPrice decimal(21,6),
	iInAMT decimal(21,6), cOutVouCode varchar(60), dOutDate date, cOutGUID varchar(40), dOutKeepDate date, iOutQTY decimal(21,6),
	iOutUnitPrice decimal(21,6), iOutAMT decimal(21,6), cStoreGroupGUID varchar(40), cTimeStamp varchar(40));
create table if not exists IA_Tmp_ZeroStkRecord (cGUID varchar(40) primary key, cStkMainGUID varchar(40), cStkLineGUID varchar(40),
	cBillType varchar(20), cBillCode varchar(60), dDate date, cStoreGUID varchar(40), cMatGUID varchar(40), iUnitQTY decimal(21,6));
create table if not exists IA_Tmp_Adjust (cGUID varchar(40) primary key, cBillCode varchar(60), cBillType varchar(20), iRSFlag int, dDate date,
	cDeptGUID varchar(40), cEmpGUID varchar(40), cStoreGUID varchar(40), iAuto int default 0, iAuditStatus int default 0, cCreator varchar(40),
	cRemark varchar(400), iAccountflag int default 0, cPosterGUID varchar(40), dAccountDate date, cTimeStamp varchar(40));
create table if not exists IA_Tmp_AdjustLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), cMatGUID varchar(40), iAMT decimal(21,6),
	cJustInId varchar(40), cBatchGUID varchar(60), cItemClassGUID varchar(40), cItemGUID varchar(40), iAccountflag int default 0,
	cTimeStamp varchar(40));
create table if not exists IA_ST_Tmp_StkRecord (cGUID varchar(40) primary key, cBillCode varchar(60), cBillType varchar(20), cBusType varchar(20),
	dDate date, cStoreGUID varchar(40), iRSFlag int, iRedFlag int default 0, iNoteType int, iAuditStatus int default 0, cDeptGUID varchar(40),
	cEmpGUID varchar(40), cSupGUID varchar(40), cCustGUID varchar(40), cIOTypeID varchar(40), cCreatorGUID varchar(40), cRemark varchar(400),
	iAccountflag int default 0, cPosterGUID varchar(40), dAccountDate date, cTimeStamp varchar(40));
create table if not exists IA_ST_Tmp_StkRecordLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int, cMatGUID varchar(40),
	cStoreGUID varchar(40), cBatchGUID varchar(60), iQTY decimal(21,6), iUnitQTY decimal(21,6), iChangeRate decimal(21,6),
	iUnitPrice decimal(21,6), iAMT decimal(21,6), iUnitCost decimal(21,6), iCost decimal(21,6), iTempPrice decimal(21,6),
	iTempAMT decimal(21,6), iTax decimal(21,6), iTotal decimal(21,6), iTaxPrice decimal(21,6), iMUnitPrice decimal(21,6),
	iDisRate decimal(21,6), iDisAMT decimal(21,6), iQuotedAMT decimal(21,6), iAccountflag int default 0, cRemark varchar(400),
	cTimeStamp varchar(40));

-- sales and retail bills (003): default store of a material class; customer defaults; active departments and employees;
-- a bill's payment total and single-settlement fields; a row's returned total; frozen stock; AR receipts made from pay lines
alter table CM_MatClass add column if not exists cStoreGUID varchar(40);
alter table CM_Customer add column if not exists cDeptGUID varchar(40);
alter table CM_Customer add column if not exists cEmpGUID varchar(40);
alter table CM_Customer add column if not exists cStoreGUID varchar(40);
alter table CM_Department add column if not exists iStatus int default 1;
alter table CM_Employee add column if not exists iStatus int default 1;
alter table ST_StkRecord add column if not exists iPaymentTotal_F decimal(21,6);
alter table ST_StkRecord add column if not exists cPaySettleTypeGUID varchar(40);
alter table ST_StkRecord add column if not exists cPayBankActNub varchar(60);
alter table ST_StkRecord add column if not exists cPayNoteNub varchar(60);
alter table ST_StkRecordLine add column if not exists iReturnTotal decimal(21,6);
alter table ST_CurAccount add column if not exists iFreezeQuan decimal(21,6) default 0;
alter table AP_Payment add column if not exists cVouCode varchar(60);
alter table AP_Payment add column if not exists dVouDate date;
alter table AP_Payment add column if not exists cOrgCode varchar(40);
alter table AP_Payment add column if not exists cDeptGUID varchar(40);
alter table AP_Payment add column if not exists cEmpGUID varchar(40);
alter table AP_Payment add column if not exists cCreatorGUID varchar(40);
alter table AP_Payment add column if not exists iRedFlag int default 0;
alter table AP_Payment add column if not exists iInitFlag int default 0;
alter table AP_Payment add column if not exists cSettleTypeGUID varchar(40);
alter table AP_Payment add column if not exists cBankAcctNub varchar(60);
alter table AP_Payment add column if not exists iStatus int default 0;
alter table AP_PaymentLine add column if not exists cVouCode varchar(60);
alter table AP_PaymentLine add column if not exists dVouDate date;
alter table AP_PaymentLine add column if not exists iAMT decimal(21,6);
alter table AP_PaymentLine add column if not exists cVouKind varchar(20);
alter table AP_PaymentLine add column if not exists iVouAMT decimal(21,6);
alter table AP_PaymentLine add column if not exists cRemark varchar(400);
alter table CO_Relation add column if not exists csql varchar(200);
alter table CO_Relation add column if not exists cFilterFormId varchar(200);
alter table CO_Relation add column if not exists cHideColByCsgl varchar(400);

-- a user's column settings of a report grid (cPKID: the user; iVisible 1 shown; iNumber the order)
alter table CM_FormatConfig add column if not exists cPKID varchar(40);
alter table CM_FormatConfig add column if not exists cItemName varchar(200);
alter table CM_FormatConfig add column if not exists iVisible int default 1;
alter table CM_FormatConfig add column if not exists iNumber int;

alter table IA_SubsidiaryLedger add column if not exists iNumber int;

-- bill print settings: per print template code, the print format and account pattern and the named SQL of the head and lines
create table if not exists PT_BillPrintInfo (cGUID varchar(40) primary key, cTplCode varchar(100), cAccountGUID varchar(40),
	cPatternGUID varchar(40), cMainSql varchar(200), cDetailSql varchar(200));

-- a user's column settings of a dynamic grid (cUserGUID null: everyone's), shown in iOrder
alter table CM_FormatConfig add column if not exists cUserGUID varchar(40);
alter table CM_FormatConfig add column if not exists iVisible int default 1;
alter table CM_FormatConfig add column if not exists iOrder int;

-- customer prices (008), supplier prices (009), promotion rules (010)
alter table SA_CustPrice add column if not exists dStartDate date;
alter table SA_CustPrice add column if not exists dEndDate date;
alter table SA_CustPrice add column if not exists cRemark varchar(400);
alter table CM_Customer add column if not exists iPriceGrade int;
alter table CM_Material add column if not exists iSalPrice1 decimal(21,6);
alter table CM_Material add column if not exists iSalPrice2 decimal(21,6);
alter table CM_Material add column if not exists iSalPrice3 decimal(21,6);
alter table CM_Material add column if not exists iSalPrice4 decimal(21,6);
alter table SA_MatDisRate add column if not exists cUnitGUID varchar(40);
alter table PU_Price add column if not exists cTimeStamp varchar(40);
alter table PU_Price add column if not exists iLastUnitPrice decimal(21,6);
alter table PU_Price add column if not exists iLastTaxPrice decimal(21,6);
alter table PU_SupplierPrice add column if not exists cTimeStamp varchar(40);
alter table PU_SupplierPrice add column if not exists iPerTaxRate decimal(21,6);
alter table SA_PromRule add column if not exists iUseTo int;
alter table SA_PromRule add column if not exists cCreatorGUID varchar(40);

-- inventory-account settings (013): the stock account (cMatAccountGUID) of a material, class, business type and store,
-- and the opposite account of a material, class, business type, department and item; cTimeStamp: the row's version
create table if not exists IA_MaterialAccount (cGUID varchar(40) primary key, cMatGUID varchar(40), cMatClassGUID varchar(40),
	cBusTypeGUID varchar(40), cStoreGUID varchar(40), cMatAccountGUID varchar(40), cTimeStamp varchar(40));
create table if not exists IA_OppositeAccount (cGUID varchar(40) primary key, cMatGUID varchar(40), cMatClassGUID varchar(40),
	cBusTypeGUID varchar(40), cDeptGUID varchar(40), cItemClassGUID varchar(40), cItemGUID varchar(40), cOppAccountGUID varchar(40),
	cTimeStamp varchar(40));
-- accounts (cCurGUID: the account's currency; null: the native one)
create table if not exists GL_Account (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cCurGUID varchar(40));
-- the column-format dialog (013 IaFormatConfigPlugin): the grid, a class's own items (cDefine1: the class), metadata items (iDyn 1)
-- and the flags of each column it offers
alter table CM_FormatConfig add column if not exists cGridName varchar(100);
alter table CM_FormatConfig add column if not exists cDefine1 varchar(100);
alter table CM_FormatConfig add column if not exists iDyn int;
alter table CM_FormatConfig add column if not exists iFilter int;
alter table CM_FormatConfig add column if not exists iSum int;
alter table CM_FormatConfig add column if not exists iAlign varchar(20);
alter table CM_FormatConfig add column if not exists iCollect int;
alter table CM_FormatConfig add column if not exists iGrade int;
alter table CM_FormatConfig add column if not exists iSelect int;
alter table CM_FormatConfig add column if not exists iLock int;
alter table CM_FormatConfig add column if not exists iFix int;
alter table CM_MatClass add column if not exists iLevel int;
-- AR (cFlag AR, cSupGUID the customer) and AP (cFlag AP) vouchers (021); iInitFlag 1 = opening voucher
create table if not exists AP_APVoucher (cGUID varchar(40) primary key, cVouCode varchar(60), dVouDate date, cVouTypeGUID varchar(40),
	cFlag varchar(4), cSupGUID varchar(40), cAcctAPGUID varchar(40), cAcctGUID varchar(40), cDeptGUID varchar(40), cEmpGUID varchar(40),
	iPayableAMT decimal(21,6), dAtTermDate date, cOrgCode varchar(40), iRedFlag int default 0, iInitFlag int default 0, iAffix int,
	cSummary varchar(400), cCreatorGUID varchar(40), cAuditGUID varchar(40), dAuditDate date, iAuditStatus int default 0,
	cAuditNotion varchar(400), cTimeStamp varchar(40));
-- AR/AP account settings (021 AcctUtil): per setting kind (cSetName: 供应商, 供应商类别, 客户, 客户类别, 地区, 基本设置, ...) and object
-- (cCurrentGUID) the AP and AR accounts, native (cAPAcctGUID) and foreign (_F, then _F1.._F3); an area class climbs cParentID
create table if not exists AP_AcctSetLine (cGUID varchar(40) primary key, cSetName varchar(60), cCurrentGUID varchar(40),
	cAPAcctGUID varchar(40), cAPAcctGUID_F varchar(40), cAPAcctGUID_F1 varchar(40), cAPAcctGUID_F2 varchar(40), cAPAcctGUID_F3 varchar(40),
	cARAcctGUID varchar(40), cARAcctGUID_F varchar(40), cARAcctGUID_F1 varchar(40), cARAcctGUID_F2 varchar(40), cARAcctGUID_F3 varchar(40));
alter table CM_AreaClass add column if not exists cParentID varchar(40);
-- payments and receipts (015): their version, and a user's choice of list template per subsystem
alter table AP_Payment add column if not exists cTimeStamp varchar(40);
create table if not exists AP_TPLConfig (cGUID varchar(40) primary key, cUserGUID varchar(40), cSubSysCode varchar(10), cTPLGUID varchar(40));

-- external systems, their users (cPWD encrypted by PasswordUtil) and the links of local users to them (001)
create table if not exists Co_ExSys (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), iSync int);
create table if not exists Co_ExUser (cGUID varchar(40) primary key);
alter table Co_ExUser add column if not exists cExSysGUID varchar(40);
alter table Co_ExUser add column if not exists cCode varchar(60);
alter table Co_ExUser add column if not exists cName varchar(200);
alter table Co_ExUser add column if not exists cPWD varchar(400);
alter table Co_ExUser add column if not exists iStatus int;
create table if not exists Co_UserRela (cGUID varchar(40) primary key, cUserGUID varchar(40), cExUserGUID varchar(40), iStatus int);
-- tax reports (023): categories, public templates, the reports (templateTable) with their cells and formulas, the saved
-- report of a period (reportTable; bChecked 1 = audited) and its cell values
create table if not exists TX_TaxCategory (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200));
create table if not exists TX_PubTemplate (cGUID varchar(40) primary key, cReportName varchar(80), cLabels varchar(1500), iType int,
	cTaxCategoryGUID varchar(40));
create table if not exists TX_Report (cGUID varchar(40) primary key, cReportName varchar(80), cLabels varchar(1500), iType int,
	cTaxCategoryGUID varchar(40), cCreator varchar(40), cMender varchar(40), dMendDate datetime);
create table if not exists TX_RptCell (cGUID varchar(40) primary key, cReportId varchar(40), cCellId varchar(60), cFormula varchar(2000),
	cBFormula varchar(2000), cBdcells varchar(2000), cDcells varchar(2000), cData varchar(2000));
create table if not exists TX_RptFormula (cGUID varchar(40) primary key, cFormulaId varchar(60), cReportId varchar(40),
	cText varchar(2000), iType int, cType varchar(40));
create table if not exists TX_ReportHis (cGUID varchar(40) primary key, cReportId varchar(40), cReportName varchar(80), iRptYear int,
	iStartPeriod int, iEndPeriod int, dStartDate date, dEndDate date, cInquireMode varchar(10), cLabels varchar(1500), cData varchar(4000),
	cTaxCategoryGUID varchar(40), bChecked int default 0, cCreator varchar(40), cMender varchar(40), dMendDate datetime);
create table if not exists TX_CellHistory (cGUID varchar(40) primary key, cReportHisId varchar(40), cCellId varchar(60), cData varchar(2000));
-- input VAT invoices (026): cInvoiceCode the number, cCode the code; cSumOutVATID set once the period is summed up
create table if not exists TX_InputVATInvoice (cGUID varchar(40) primary key);
alter table TX_InputVATInvoice add column if not exists dInvoiceDate date;
alter table TX_InputVATInvoice add column if not exists iYear int;
alter table TX_InputVATInvoice add column if not exists iMonth int;
alter table TX_InputVATInvoice add column if not exists cCode varchar(60);
alter table TX_InputVATInvoice add column if not exists cInvoiceCode varchar(60);
alter table TX_InputVATInvoice add column if not exists cSupGUID varchar(40);
alter table TX_InputVATInvoice add column if not exists cSupTaxNo varchar(60);
alter table TX_InputVATInvoice add column if not exists iNTaxAmount decimal(21,6);
alter table TX_InputVATInvoice add column if not exists iTaxAmount decimal(21,6);
alter table TX_InputVATInvoice add column if not exists iTaxRate decimal(21,6);
alter table TX_InputVATInvoice add column if not exists iCheckTime date;
alter table TX_InputVATInvoice add column if not exists iCheckResult int;
alter table TX_InputVATInvoice add column if not exists iTaxInvoCat int;
alter table TX_InputVATInvoice add column if not exists iRedInvo int;
alter table TX_InputVATInvoice add column if not exists iStatus int;
alter table TX_InputVATInvoice add column if not exists iDataSource int;
alter table TX_InputVATInvoice add column if not exists cSumOutVATID varchar(40);
alter table TX_InputVATInvoice add column if not exists cBillCode varchar(60);
alter table CM_Supplier add column if not exists cRegCode varchar(60);

-- work tables of the consignment-in (代销) and entrusted-out (委托) ledgers (020 ReturnDx/ReturnWtLineInfoPlugin tableName)
create table if not exists ST_DxLedgerTMP (cGUID varchar(40) primary key, cTimeStamp varchar(40), insertDate varchar(30), flag varchar(100),
	iYear varchar(20), period varchar(20), dDate date, cBillCode varchar(60), cBusName varchar(60), cSupGUID varchar(40), cSupName varchar(200),
	cMatGUID varchar(40), cMatName varchar(200), cBatchGUID varchar(60), iInUnitQTY decimal(21,6), iInAMT decimal(21,6), iInUnitPrice decimal(21,6),
	iSettleQTY decimal(21,6), iSettleAMT decimal(21,6), iSettleUnitPrice decimal(21,6), iEndQTY decimal(21,6), iEndAMT decimal(21,6),
	iEndPrice decimal(21,6), iStkEndQTY decimal(21,6), iStkEndAMT decimal(21,6), iStkEndPrice decimal(21,6), iPrecision int);
create table if not exists ST_WtLedgerTMP (cGUID varchar(40) primary key, cTimeStamp varchar(40), insertDate varchar(30), flag varchar(100),
	dDate date, cBillCode varchar(60), cBusName varchar(60), cStoreGUID varchar(40), cStoreName varchar(200), cBatchGUID varchar(60),
	cMatGUID varchar(40), iOutQTY decimal(21,6), iOutAMT decimal(21,6), iOutUnitPrice decimal(21,6), iSettleQTY decimal(21,6),
	iSettleAMT decimal(21,6), iSettleUnitPrice decimal(21,6), iEndQTY decimal(21,6), iEndAMT decimal(21,6), iEndPrice decimal(21,6), iPrecision int);
