-- The database the plug-ins' jobs use (H2 in SQL Server mode). Each table holds the columns the code reads
-- and writes; a run's data file fills them.

-- settings (Prefer.get reads realvalue by code)
create table PT_Csgl (cGUID varchar(40), code varchar(100) primary key, name varchar(200), realvalue varchar(400),
	notelabel varchar(2000));

-- system start-up per subsystem (GL, CA, SC, IA)
create table CO_SysInit (cGUID varchar(40) primary key, cSubSysCode varchar(10), iInitState varchar(2), iYear int,
	iMonth int);

create table GL_Period (cGUID varchar(40) primary key, iYear int, iMonth int, iLeaf int default 1, dBeginDate date,
	dEndDate date);

create table CA_InitBankBookPara (cGUID varchar(40) primary key, cBankAccGUID varchar(40));

-- archives and their class trees (a class's cParentID is '000000' at the top)
create table CM_MatClass (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cParentID varchar(40),
	cStoreGUID varchar(40), iLevel int);

create table CM_Material (cGUID varchar(40) primary key, cCode varchar(60), cMatCode varchar(60), cName varchar(200),
	cMatName varchar(200), cMatCGUID varchar(40), cSpec varchar(200), cUnitGUID varchar(40), cClassGUID varchar(40),
	iStatus int default 1, iBatchFlag int default 0, iGuaranteeFlag int default 0, iPrecision smallint default 0,
	iCalWay int, cSupGUID varchar(40), iAssembly int default 0, iRefPrice decimal(21,6), iSubUnit int default 0,
	iRateFlag int default 1, cSaUGUID varchar(40), iSalPrice decimal(21,6), iRetailPrice decimal(21,6),
	iLowPrice decimal(21,6), iTaxRate decimal(21,6), iEntrust int default 0, cPuUnitGUID varchar(40),
	iMaxPrice decimal(21,6), cBarCode varchar(60), iGuaranteePeriod int, cUnitClassGUID varchar(40),
	iSalPrice1 decimal(21,6), iSalPrice2 decimal(21,6), iSalPrice3 decimal(21,6), iSalPrice4 decimal(21,6));

create table CM_CustomerClass (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200),
	cParentID varchar(40));

create table CM_Customer (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cClassGUID varchar(40),
	iStatus int default 1, cAreaID varchar(40), iCreLimit decimal(21,6), iCreDate smallint, iDisRate decimal(21,6),
	cDeptGUID varchar(40), cEmpGUID varchar(40), cStoreGUID varchar(40), iPriceGrade int, cRegCode varchar(60));

create table CM_SupplierClass (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200),
	cParentID varchar(40));

create table CM_Supplier (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cClassGUID varchar(40),
	iStatus int default 1, cDeptGUID varchar(40), cEmpGUID varchar(40), cAreaGUID varchar(40), cTel varchar(60),
	cRegCode varchar(60));

create table CM_Department (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200),
	iStatus int default 1);

create table CM_Employee (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cDeptGUID varchar(40),
	cPhone varchar(60), iStatus int default 1);

-- bills and the vouchers made from them
create table CO_RelationMain (cGUID varchar(40) primary key, cSMainID varchar(40), cSBillType varchar(20),
	cDMainID varchar(40), cDBillType varchar(20), cCreateType varchar(20));

create table ST_StkRecord (cGUID varchar(40) primary key, cBillCode varchar(60), cBillType varchar(20), dDate date,
	cStoreGUID varchar(40), iRSFlag int, iAuditStatus int default 0, cAuditorGUID varchar(40), cCreatorGUID varchar(40),
	cRemark varchar(400), cTimeStamp varchar(40), cBusType varchar(20), iRedFlag int default 0, iInitFlag int default 0,
	iCurAccountFlag int default 0, iAccountflag int default 0, cSysType varchar(10), cSupGUID varchar(40),
	cDeptGUID varchar(40), cEmpGUID varchar(40), cCurGUID varchar(40), iCurRate decimal(21,6), iPrintCount int default 0,
	iNumber varchar(20), cIOTypeID varchar(40), cCustGUID varchar(40), cLinkman varchar(60), cAddTel varchar(60),
	cMobile varchar(60), cInvCode varchar(60), dPayLimit date, cFreightGUID varchar(40), cReviserGUID varchar(40),
	iPayStop int default 0, iNoteType int, cPosterGUID varchar(40), dAccountDate date, iPaymentTotal_F decimal(21,6),
	cPaySettleTypeGUID varchar(40), cPayBankActNub varchar(60), cPayNoteNub varchar(60));

-- misc receivable (cFlag AR) and payable (cFlag AP) bills
create table AP_MiscPay (cGUID varchar(40) primary key, cFlag varchar(4), iNumber int, cBillCode varchar(60),
	dVouDate date, iPartnerType int, cPartnerGUID varchar(40), cEmpGUID varchar(40), cDeptGUID varchar(40),
	iAMT decimal(21,6), cCreatorGUID varchar(40), cAuditorGUID varchar(40), iAuditStatus int default 0,
	cRemark varchar(400), cTimeStamp varchar(40));

create table AP_MiscPayLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int,
	cCarriageGUID varchar(40), iQTY decimal(21,6), iUnitPrice decimal(21,6), iAMT decimal(21,6));

-- cost adjustment bills (cBillType 092 in, 093 out) and their rows
create table IA_Adjust (cGUID varchar(40) primary key, cBillCode varchar(60), cBillType varchar(20), iRSFlag int,
	dDate date, cDeptGUID varchar(40), cEmpGUID varchar(40), cStoreGUID varchar(40), iAuto int default 0,
	iAuditStatus int default 0, cAuditorGUID varchar(40), cCreator varchar(40), cRemark varchar(400),
	cTimeStamp varchar(40), iAccountflag int default 0, cPosterGUID varchar(40), dAccountDate date);

create table IA_AdjustLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), cMatGUID varchar(40),
	iAMT decimal(21,6), cInVouchCode varchar(60), cJustInId varchar(40), cBatchGUID varchar(40),
	cItemClassGUID varchar(40), cItemGUID varchar(40), cTimeStamp varchar(40), iAccountflag int default 0);

-- stores (iCtrlStoreQTY 1: negative stock allowed) and the stock on hand per store, material and batch (020 StockAccount)
create table CM_Storehouse (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200),
	iCtrlStoreQTY int default 0);

create table ST_CurAccount (cGUID varchar(40) primary key, cStoreGUID varchar(40), cMatID varchar(40),
	cBatchGUID varchar(60), cMUnitGUID varchar(40), iCurQuan decimal(21,6) default 0, iCost decimal(21,6) default 0,
	iUnitCost decimal(21,6), dProDate date, dOverDate date, iGuaranteePeriod int, iFreezeQuan decimal(21,6) default 0);

create table GL_Currency (cGUID varchar(40) primary key, cCode varchar(20), cName varchar(60), iNative int default 0);

-- consignment-purchase settlement bills (PU_CSESettleBill, type 340), their rows, and the rows that tie each settled
-- quantity to a consignment-in or return line (ST_CSESettleBillAssistLine)
create table PU_CSESettleBill (cGUID varchar(40) primary key, cBillCode varchar(60),
	cBillType varchar(20) default '340', iNumber varchar(20), dDate date, cSupGUID varchar(40), cDeptGUID varchar(40),
	cEmpGUID varchar(40), cCreatorGUID varchar(40), cAuditorGUID varchar(40), iAuditStatus int default 0, dAuditDate date,
	cPosterGUID varchar(40), iAccountflag int default 0, dAccountDate date, iSettleAssist int, iPayStop int default 0,
	cReviserGUID varchar(40), cAddTel varchar(60), cMobile varchar(60), cInvCode varchar(60), cRemark varchar(400),
	iPrintCount int default 0, cTimeStamp varchar(40));

create table PU_CSESettleBillLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int,
	cMatGUID varchar(40), cBatchGUID varchar(60), iUnitQTY decimal(21,6), iChangeRate decimal(21,6) default 1,
	iUnitPrice decimal(21,6), iTaxPrice decimal(21,6), iAMT decimal(21,6), iTotal decimal(21,6),
	iPayAMT decimal(21,6) default 0, cSourceType varchar(20), csrcHeadGUID varchar(400), csrcLineGUID varchar(400),
	cInStoreGUID varchar(40), iAccountflag int default 0, cRemark varchar(400), cDefine1 varchar(200),
	cDefine2 varchar(200), cDefine3 varchar(200), cDefine4 varchar(200), cDefine5 varchar(200), cDefine6 varchar(200),
	cDefine7 varchar(200), cDefine8 varchar(200), cDefine9 varchar(200), cDefine10 varchar(200), cDefine11 varchar(200),
	cDefine12 varchar(200), cDefine13 varchar(200), cDefine14 varchar(200), cDefine15 varchar(200),
	cDefine16 varchar(200), cDefine17 varchar(200), cDefine18 varchar(200), cDefine19 varchar(200),
	cDefine20 varchar(200));

create table ST_CSESettleBillAssistLine (cGUID varchar(40) primary key, iNumber int, cSettlebillGUID varchar(40),
	cLineID varchar(40), iSettleSort int, cMatGUID varchar(40), iSettleQTY decimal(21,6), iSettleAmount decimal(21,6),
	iSettleTotal decimal(21,6), iSettleObject varchar(4), cSettleObjectGUID varchar(40),
	cSettleObjectLineGUID varchar(40), iReciveAmount decimal(21,6), cStoreGUID varchar(40), cTimeStamp varchar(40));

-- stock bill rows (consignment-in 013 and return 014 are settled); iSettleQTY: quantity settled so far
create table ST_StkRecordLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int, cMatGUID varchar(40),
	cBatchGUID varchar(60), iUnitQTY decimal(21,6), iMUnitPrice decimal(21,6), iSettleQTY decimal(21,6) default 0,
	iSettleFlag varchar(2) default '0', cTimeStamp varchar(40), cStoreGUID varchar(40), cUnitGUID varchar(40),
	cMUnitGUID varchar(40), iChangeRate decimal(21,6), iQTY decimal(21,6), iUnitPrice decimal(21,6), iAMT decimal(21,6),
	iCost decimal(21,6), iUnitCost decimal(21,6), dOverDate date, dProduction date, iGuaranteeDays int,
	iAccountflag int default 0, iQuotedAMT decimal(21,6), iDisAMT decimal(21,6), iTotal decimal(21,6),
	iTaxRate decimal(21,6), iTaxPrice decimal(21,6), iTax decimal(21,6), iQuotedPrice decimal(21,6),
	iDisRate decimal(21,6), iSettleTotal decimal(21,6) default 0, cRemark varchar(400), cDefine1 varchar(200),
	cDefine2 varchar(200), cDefine3 varchar(200), cDefine4 varchar(200), cDefine5 varchar(200), cDefine6 varchar(200),
	cDefine7 varchar(200), cDefine8 varchar(200), cDefine9 varchar(200), cDefine10 varchar(200), cDefine11 varchar(200),
	cDefine12 varchar(200), cDefine13 varchar(200), cDefine14 varchar(200), cDefine15 varchar(200),
	cDefine16 varchar(200), cDefine17 varchar(200), cDefine18 varchar(200), cDefine19 varchar(200),
	cDefine20 varchar(200), csrcLineGUID varchar(400), iUnitPrice_F decimal(21,6), iAMT_F decimal(21,6),
	iTax_F decimal(21,6), iTotal_F decimal(21,6), iTempPrice decimal(21,6), iTempAMT decimal(21,6),
	iReturnTotal decimal(21,6));

-- bill relations: how a bill made from others (cCreateType) writes its quantities back to its sources, and one row per
-- linked pair of lines (iExeValue: the written-back values, one per cDQuanField, joined by ';')
create table CO_Relation (cGUID varchar(40), cCreateType varchar(20), cTypeNote varchar(200), cSMainTable varchar(100),
	cSLineTable varchar(100), cDMainTable varchar(100), cDLineTable varchar(100), cSQuanField varchar(100),
	cSTotalField varchar(400), cDQuanField varchar(400), cSToDQuanField varchar(400), cCanBeOverQty varchar(100),
	operBySource varchar(4), cCheckMustCols varchar(400), cCheckNotMustCols varchar(400), cColUpdateToBasicW varchar(400),
	cGridColumnDef varchar(2000), cUninColumn varchar(100), cUnionColCondition varchar(400), csql varchar(200),
	cFilterFormId varchar(200), cHideColByCsgl varchar(400));

create table CO_RelationDetail (cGUID varchar(40) primary key, cSLineID varchar(40), iExeValue varchar(400),
	cDLineID varchar(40), cCreateType varchar(20), cSMainID varchar(40), cMatGUID varchar(40), cDMainID varchar(40));

-- the settle-by-out second search list (rows of one day, iSearchFlag yyyy-MM-dd)
create table TMP_A3_Settle2ndSearch (cguid varchar(40) primary key, cBillCode varchar(60), dDate date,
	cMatGUID varchar(40), iUnitQTY decimal(21,6), iBatchFlag varchar(2), cSupGUID varchar(40), iSearchFlag varchar(20));

-- the web version tag
create table versionInfo (cWebVersion varchar(60));

-- assembly (cBillType 074) and disassembly (075) bills; row iType 1 is the assembled item, the others its parts;
-- cStkID/cStkLineID: the stock bill and line made at audit
create table ST_Assembly (cGUID varchar(40) primary key, cBillType varchar(20), dDate date, cDeptGUID varchar(40),
	cEmpGUID varchar(40), cCurGUID varchar(40), iCurRate decimal(21,6), cInTypeID varchar(40), cOutTypeID varchar(40),
	iAuditStatus int default 0, cAuditorGUID varchar(40), cCreatorGUID varchar(40));

create table ST_AssemblyLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iType int, cMatGUID varchar(40),
	cStoreGUID varchar(40), cUnitGUID varchar(40), iChangeRate decimal(21,6), iUnitQTY decimal(21,6), iQTY decimal(21,6),
	iUnitPrice decimal(21,6), iMUnitPrice decimal(21,6), iAMT decimal(21,6), cBatchGUID varchar(60), dOverDate date,
	dProduction date, cStkID varchar(40), cStkLineID varchar(40));

-- stock in/out types (iRsFlag 1 in, 0 out); units; bills of materials and their component lines; settlement modes
create table CO_InOutType (cGUID varchar(40) primary key, iRsFlag int);

create table CM_Unit (cGUID varchar(40) primary key, cName varchar(60), cClassGUID varchar(40),
	iChangeRate decimal(21,6) default 1, iStatus int default 1);

create table MA_BOM (cGUID varchar(40) primary key, cMatGUID varchar(40), cStoreGUID varchar(40), iQTY decimal(21,6));

create table MA_BOMLINE (cGUID varchar(40) primary key, cHeadGUID varchar(40), cCMatGUID varchar(40),
	iQTY decimal(21,6), cStoreGUID varchar(40));

create table CA_SettleMode (cGUID varchar(40) primary key, cName varchar(60));

create table CM_AreaClass (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cParentID varchar(40));

-- user and role permissions (e.g. A3_DisplaySAPrice, A3_DisplaySACost)
create table pl_user_perm (cuser varchar(40), cperm varchar(100));

create table pl_user_role (cuser varchar(40), crole varchar(40));

create table pl_role_perm (crole varchar(40), cperm varchar(100));

-- free items (cIDFieldName: the row field, cFree1..cFree10) a material must carry
create table CM_FreeTypeDefine (cGUID varchar(40) primary key, cName varchar(60), cIDFieldName varchar(40));

create table CM_MatFreeDefine (cGUID varchar(40) primary key, cMatGUID varchar(40), cFreeTypeGUID varchar(40),
	iStatus int default 1);

-- sale prices: customer or customer-class prices, promotions, quantity discounts
create table SA_CustPrice (cGUID varchar(40) primary key, cMatGUID varchar(40), cCustGUID varchar(40),
	cCustClassGUID varchar(40), cUnitGUID varchar(40), iQuotedPrice decimal(21,6), dStartDate date, dEndDate date,
	cRemark varchar(400));

create table SA_PromRule (cGUID varchar(40) primary key, cCustGUID varchar(40), dStartDate date, dEndDate date,
	iEnableStatus int default 0, iUseTo int, cCreatorGUID varchar(40));

create table SA_PromRuleLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), cMatGUID varchar(40),
	iOrigPrice decimal(21,6), iDisRate decimal(21,6));

create table SA_MatDisRate (cGUID varchar(40) primary key, cCustGUID varchar(40), cMatGUID varchar(40),
	iQtyFrom decimal(21,6), iQtyTo decimal(21,6), iDisRate decimal(21,6), cUnitGUID varchar(40));

-- consignment-sales settlement (350) and its rows; iPayStop 1 = receipts stopped
create table SA_CSSettleBill (cGUID varchar(40) primary key, cBillCode varchar(60),
	cBillType varchar(20) default '350', dDate date, cCustGUID varchar(40), cDeptGUID varchar(40), cEmpGUID varchar(40),
	iSettleTotal decimal(21,6), iCommission decimal(21,6), iARTotal decimal(21,6), iReceiveTotal decimal(21,6) default 0,
	iPayStop int default 0, iAuditStatus int default 0, cAuditorGUID varchar(40), dAuditDate date,
	cPosterGUID varchar(40), dAccountDate date, iYear int, iMonth int, iAccountflag int default 0,
	cCreatorGUID varchar(40), cReviserGUID varchar(40), cAddTel varchar(60), cMobile varchar(60), cInvCode varchar(60),
	cRemark varchar(400), cTimeStamp varchar(40));

create table SA_CSSettleBillLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int,
	cMatGUID varchar(40), cStoreGUID varchar(40), cBatchGUID varchar(60), cUnitGUID varchar(40),
	iChangeRate decimal(21,6), iQTY decimal(21,6), iUnitQTY decimal(21,6), iTaxRate decimal(21,6),
	iUnitPrice decimal(21,6), iTaxPrice decimal(21,6), iAMT decimal(21,6), iTax decimal(21,6), iTotal decimal(21,6),
	iUnitCost decimal(21,6), iCost decimal(21,6), cSourceType varchar(20), csrcHeadGUID varchar(400),
	csrcLineGUID varchar(400), iAccountflag int default 0, cRemark varchar(400), cDefine1 varchar(200),
	cDefine2 varchar(200), cDefine3 varchar(200), cDefine4 varchar(200), cDefine5 varchar(200), cDefine6 varchar(200),
	cDefine7 varchar(200), cDefine8 varchar(200), cDefine9 varchar(200), cDefine10 varchar(200), cDefine11 varchar(200),
	cDefine12 varchar(200), cDefine13 varchar(200), cDefine14 varchar(200), cDefine15 varchar(200),
	cDefine16 varchar(200), cDefine17 varchar(200), cDefine18 varchar(200), cDefine19 varchar(200),
	cDefine20 varchar(200));

-- the sales ledger of consignment bills: a row per bill row, iRSFlag 0 sent out, 1 settled; cStkGUID the bill
create table SA_SubsidiaryLedger (cGUID varchar(40) primary key, cTimeStamp varchar(40), iNumber int, iRSFlag int,
	cStkGUID varchar(40), cStkLineGUID varchar(40), cBillType varchar(20), cBillCode varchar(60), dDate date,
	cCustGUID varchar(40), cMatGUID varchar(40), cStoreGUID varchar(40), cBatchGUID varchar(60), cUnitGUID varchar(40),
	iQTY decimal(21,6), iUnitQTY decimal(21,6), iUnitPrice decimal(21,6), iAMT decimal(21,6), iTax decimal(21,6),
	iTotal decimal(21,6), iCost decimal(21,6));

-- a bill's settlement lines (pay lines) and the multi-settlement dialog's kept lines (cTimeStamp: the key the dialog returns)
create table ST_StkRecordPayLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int,
	cSettleTypeGUID varchar(40), iAMT decimal(21,6), cPayBankActNub varchar(60), cPayNoteNub varchar(60),
	cTimeStamp varchar(40));

create table TMP_A3_StkRecordPayLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int,
	cSettleTypeGUID varchar(40), iAMT decimal(21,6), cPayBankActNub varchar(60), cPayNoteNub varchar(60),
	cTimeStamp varchar(40), dTMPDate datetime);

-- payment bills (cFlag AP) and their lines (cVouGUID: the bill paid; cInvGUID: the bill a payment was made from)
create table AP_Payment (cGUID varchar(40) primary key, cFlag varchar(4), cSupGUID varchar(40), iPayAMT decimal(21,6),
	iAuditStatus int default 0, cInvGUID varchar(40), cVouCode varchar(60), dVouDate date, cOrgCode varchar(40),
	cDeptGUID varchar(40), cEmpGUID varchar(40), cCreatorGUID varchar(40), iRedFlag int default 0,
	iInitFlag int default 0, cSettleTypeGUID varchar(40), cBankAcctNub varchar(60), iStatus int default 0,
	cTimeStamp varchar(40));

create table AP_PaymentLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), cVouGUID varchar(40),
	cVouCode varchar(60), dVouDate date, iAMT decimal(21,6), cVouKind varchar(20), iVouAMT decimal(21,6),
	cRemark varchar(400));

create table CM_Area (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200));

-- supplier prices: a head per supplier and material, tiers by purchase-unit quantity
create table PU_Price (cGUID varchar(40) primary key, cSupGUID varchar(40), cMatGUID varchar(40),
	cTimeStamp varchar(40), iLastUnitPrice decimal(21,6), iLastTaxPrice decimal(21,6));

create table PU_SupplierPrice (cGUID varchar(40) primary key, cHeadGUID varchar(40), iFromOrdQTY decimal(21,6),
	iToOrdQTY decimal(21,6), iUnitPrice decimal(21,6), iTaxPrice decimal(21,6), cTimeStamp varchar(40),
	iPerTaxRate decimal(21,6));

-- user-defined field labels of a form format
create table CM_FormatConfig (cGUID varchar(40) primary key, cFormID varchar(100), cItemGUID varchar(100),
	cItemVName varchar(200), cPKID varchar(40), cItemName varchar(200), iVisible int default 1, iNumber int,
	cUserGUID varchar(40), iOrder int, cGridName varchar(100), cDefine1 varchar(100), iDyn int, iFilter int, iSum int,
	iAlign varchar(20), iCollect int, iGrade int, iSelect int, iLock int, iFix int);

-- the widgets the form designer laid out in a grid of a form (cBusCode: the form's business code), in iNumber order
create table PT_LayoutWidget (cBusCode varchar(100), cGridName varchar(100), WidgetId varchar(100),
	cDisplayName varchar(200), iNumber int);

create table CM_MatUnitRate (cGUID varchar(40) primary key, cMatGUID varchar(40), cUnitGUID varchar(40),
	cUnitName varchar(60), iChangeRate decimal(21,6));

create table ST_StkCheck (cGUID varchar(40) primary key, cBillCode varchar(60), dDate date, cStoreGUID varchar(40),
	cSupGUID varchar(40), cDeptGUID varchar(40), cEmpGUID varchar(40), cCreatorGUID varchar(40), cAuditorGUID varchar(40),
	iAuditStatus int default 0, cStkOutID varchar(40), cStkInID varchar(40), cRemark varchar(400), cTimeStamp varchar(40));

create table ST_StkCheckLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int, cMatGUID varchar(40),
	cUnitGUID varchar(40), cMUnitGUID varchar(40), iChangeRate decimal(21,6), cBatchGUID varchar(60), dProduction date,
	dOverDate date, iGuaranteeDays int, iAccQTY decimal(21,6), iRealQTY decimal(21,6), iAAccQTY decimal(21,6),
	iARealQTY decimal(21,6), iPrice decimal(21,6), iAPrice decimal(21,6), iAccAMT decimal(21,6), iDifAMT decimal(21,6));

create table ST_StkTrans (cGUID varchar(40) primary key, cBillCode varchar(60), dDate date, cOutStoreGUID varchar(40),
	cInStoreGUID varchar(40), cDeptGUID varchar(40), cEmpGUID varchar(40), cCreatorGUID varchar(40),
	cAuditorGUID varchar(40), iAuditStatus int default 0, cStkOutID varchar(40), cStkInID varchar(40),
	cRemark varchar(400), cTimeStamp varchar(40));

create table ST_StkTransLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int, cMatGUID varchar(40),
	cUnitGUID varchar(40), cAUnitGUID varchar(40), iChangeRate decimal(21,6), iQTY decimal(21,6), iAQTY decimal(21,6),
	cBatchGUID varchar(60), dProduction date, dOverDate date, iGuaranteeDays int, iOutUnitPrice decimal(21,6),
	iAOutUnitPrice decimal(21,6), iOutAMT decimal(21,6), iInUnitPrice decimal(21,6), iAInUnitPrice decimal(21,6),
	iInAMT decimal(21,6), cBarCode varchar(60));

-- stock positions of a bill (cstkguid: the stock bill)
create table ST_MatPosition (cGUID varchar(40) primary key, cstkguid varchar(40), cPositionGUID varchar(40),
	cMatGUID varchar(40), iQTY decimal(21,6));

-- work tables of the stock reports: ledger rows, permitted stores (cDefine1), age buckets; rows of one run share cTimeStamp
create table ST_StoreMatCountTMP (cGUID varchar(40) primary key, iYear varchar(20), period varchar(20),
	dDate varchar(20), cBillCode varchar(60), cDefine1 varchar(200), cDefine2 varchar(200), cDefine3 varchar(200),
	custsup varchar(200), cMatGUID varchar(40), cBusName varchar(60), cStoreName varchar(200), iInQTY decimal(21,6),
	iInUnitPrice decimal(21,6), iInAMT decimal(21,6), iOutQTY decimal(21,6), iOutUnitPrice decimal(21,6),
	iOutAMT decimal(21,6), iEndQTY decimal(21,6), iEndPrice decimal(21,6), iEndAMT decimal(21,6), iStkInQTY decimal(21,6),
	iStkInUnitPrice decimal(21,6), iStkOutQTY decimal(21,6), iStkOutUnitPrice decimal(21,6), iStkEndQTY decimal(21,6),
	iStkEndPrice decimal(21,6), iPrecision int, insertDate varchar(30), cTimeStamp varchar(40));

create table ST_StoreAgeTMP (cGUID varchar(40) primary key, cMatGUID varchar(40), cStoreGUID varchar(40),
	cTimeStamp varchar(40), cBatchGUID varchar(60), dDate date, iQTY0 decimal(21,6), iAMT0 decimal(21,6),
	iQTY1 decimal(21,6), iAMT1 decimal(21,6), iQTY2 decimal(21,6), iAMT2 decimal(21,6), iQTY3 decimal(21,6),
	iAMT3 decimal(21,6), iQTY4 decimal(21,6), iAMT4 decimal(21,6), iFlag int);

-- bill type names (the costing error names the bill by its type)
create table CO_BillType (cCode varchar(20) primary key, cName varchar(200));

-- cost ledgers: one row per posted line (in or out side by iRSFlag), the balance per store and material, and the lots of
-- first-in-first-out materials (iCalWay 3): a lot with no out side is stock on hand, one with no in side is a negative balance
create table IA_SubsidiaryLedger (cGUID varchar(40) primary key, cHeadGUID varchar(40), iYear int, iMonth int,
	dAccountDate date, cBusType varchar(20), cBillCode varchar(60), cStkLineGUID varchar(40), cJustGUID varchar(40),
	dDate date, cBillType varchar(20), cStoreGUID varchar(40), cDeptGUID varchar(40), cMatGUID varchar(40),
	cIOTypeGUID varchar(40), cSupGUID varchar(40), cCustGUID varchar(40), cEmpGUID varchar(40), iInQTY decimal(21,6),
	iInUnitPrice decimal(21,6), iInAMT decimal(21,6), iOutQTY decimal(21,6), iOutUnitPrice decimal(21,6),
	iOutAMT decimal(21,6), cBatchGUID varchar(60), cPosterGUID varchar(40), cCreatorGUID varchar(40),
	cRemark varchar(400), cHeadRemark varchar(400), cItemClassGUID varchar(40), cItemGUID varchar(40), iRSFlag int,
	iSelfPriceFlag int, iSpecialAcct int, cTimeStamp varchar(40), iNumber int);

create table IA_GeneralLedger (cGUID varchar(40) primary key, cStoreGUID varchar(40), cMatGUID varchar(40), iYear int,
	iMonth int, iInQTY decimal(21,6), iInAMT decimal(21,6), iOutQTY decimal(21,6), iOutAMT decimal(21,6),
	iQTY decimal(21,6), iAMT decimal(21,6), iUnitPrice decimal(21,6), cStoreGroupGUID varchar(40), cTimeStamp varchar(40));

create table IA_AssistantLedger (cGUID varchar(40) primary key, iSplitNum int, cStoreGUID varchar(40),
	cMatGUID varchar(40), cInVouCode varchar(60), dInDate date, cInGUID varchar(40), dInKeepDate date,
	iInQTY decimal(21,6), iInUnitPrice decimal(21,6), iInAMT decimal(21,6), cOutVouCode varchar(60), dOutDate date,
	cOutGUID varchar(40), dOutKeepDate date, iOutQTY decimal(21,6), iOutUnitPrice decimal(21,6), iOutAMT decimal(21,6),
	cStoreGroupGUID varchar(40), cTimeStamp varchar(40));

-- work copies for the trial run of per-store costing (TmpAdjExecPlugin), and the lines it had to cost at 0
create table IA_Tmp_SubsidiaryLedger (cGUID varchar(40) primary key, cHeadGUID varchar(40), iYear int, iMonth int,
	dAccountDate date, cBusType varchar(20), cBillCode varchar(60), cStkLineGUID varchar(40), cJustGUID varchar(40),
	dDate date, cBillType varchar(20), cStoreGUID varchar(40), cDeptGUID varchar(40), cMatGUID varchar(40),
	cIOTypeGUID varchar(40), cSupGUID varchar(40), cCustGUID varchar(40), cEmpGUID varchar(40), iInQTY decimal(21,6),
	iInUnitPrice decimal(21,6), iInAMT decimal(21,6), iOutQTY decimal(21,6), iOutUnitPrice decimal(21,6),
	iOutAMT decimal(21,6), cBatchGUID varchar(60), cPosterGUID varchar(40), cCreatorGUID varchar(40),
	cRemark varchar(400), cHeadRemark varchar(400), cItemClassGUID varchar(40), cItemGUID varchar(40), iRSFlag int,
	iSelfPriceFlag int, iSpecialAcct int, cTimeStamp varchar(40));

create table IA_Tmp_GeneralLedger (cGUID varchar(40) primary key, cStoreGUID varchar(40), cMatGUID varchar(40),
	iYear int, iMonth int, iInQTY decimal(21,6), iInAMT decimal(21,6), iOutQTY decimal(21,6), iOutAMT decimal(21,6),
	iQTY decimal(21,6), iAMT decimal(21,6), iUnitPrice decimal(21,6), cStoreGroupGUID varchar(40), cTimeStamp varchar(40));

create table IA_Tmp_AssistantLedger (cGUID varchar(40) primary key, iSplitNum int, cStoreGUID varchar(40),
	cMatGUID varchar(40), cInVouCode varchar(60), dInDate date, cInGUID varchar(40), dInKeepDate date,
	iInQTY decimal(21,6), iInUnitPrice decimal(21,6), iInAMT decimal(21,6), cOutVouCode varchar(60), dOutDate date,
	cOutGUID varchar(40), dOutKeepDate date, iOutQTY decimal(21,6), iOutUnitPrice decimal(21,6), iOutAMT decimal(21,6),
	cStoreGroupGUID varchar(40), cTimeStamp varchar(40));

create table IA_Tmp_ZeroStkRecord (cGUID varchar(40) primary key, cStkMainGUID varchar(40), cStkLineGUID varchar(40),
	cBillType varchar(20), cBillCode varchar(60), dDate date, cStoreGUID varchar(40), cMatGUID varchar(40),
	iUnitQTY decimal(21,6));

create table IA_Tmp_Adjust (cGUID varchar(40) primary key, cBillCode varchar(60), cBillType varchar(20), iRSFlag int,
	dDate date, cDeptGUID varchar(40), cEmpGUID varchar(40), cStoreGUID varchar(40), iAuto int default 0,
	iAuditStatus int default 0, cCreator varchar(40), cRemark varchar(400), iAccountflag int default 0,
	cPosterGUID varchar(40), dAccountDate date, cTimeStamp varchar(40));

create table IA_Tmp_AdjustLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), cMatGUID varchar(40),
	iAMT decimal(21,6), cJustInId varchar(40), cBatchGUID varchar(60), cItemClassGUID varchar(40), cItemGUID varchar(40),
	iAccountflag int default 0, cTimeStamp varchar(40));

create table IA_ST_Tmp_StkRecord (cGUID varchar(40) primary key, cBillCode varchar(60), cBillType varchar(20),
	cBusType varchar(20), dDate date, cStoreGUID varchar(40), iRSFlag int, iRedFlag int default 0, iNoteType int,
	iAuditStatus int default 0, cDeptGUID varchar(40), cEmpGUID varchar(40), cSupGUID varchar(40), cCustGUID varchar(40),
	cIOTypeID varchar(40), cCreatorGUID varchar(40), cRemark varchar(400), iAccountflag int default 0,
	cPosterGUID varchar(40), dAccountDate date, cTimeStamp varchar(40));

create table IA_ST_Tmp_StkRecordLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber int,
	cMatGUID varchar(40), cStoreGUID varchar(40), cBatchGUID varchar(60), iQTY decimal(21,6), iUnitQTY decimal(21,6),
	iChangeRate decimal(21,6), iUnitPrice decimal(21,6), iAMT decimal(21,6), iUnitCost decimal(21,6), iCost decimal(21,6),
	iTempPrice decimal(21,6), iTempAMT decimal(21,6), iTax decimal(21,6), iTotal decimal(21,6), iTaxPrice decimal(21,6),
	iMUnitPrice decimal(21,6), iDisRate decimal(21,6), iDisAMT decimal(21,6), iQuotedAMT decimal(21,6),
	iAccountflag int default 0, cRemark varchar(400), cTimeStamp varchar(40));

-- bill print settings: per print template code, the print format and account pattern and the named SQL of the head and lines
create table PT_BillPrintInfo (cGUID varchar(40) primary key, cTplCode varchar(100), cAccountGUID varchar(40),
	cPatternGUID varchar(40), cMainSql varchar(200), cDetailSql varchar(200));

-- inventory-account settings (013): the stock account (cMatAccountGUID) of a material, class, business type and store,
-- and the opposite account of a material, class, business type, department and item; cTimeStamp: the row's version
create table IA_MaterialAccount (cGUID varchar(40) primary key, cMatGUID varchar(40), cMatClassGUID varchar(40),
	cBusTypeGUID varchar(40), cStoreGUID varchar(40), cMatAccountGUID varchar(40), cTimeStamp varchar(40));

create table IA_OppositeAccount (cGUID varchar(40) primary key, cMatGUID varchar(40), cMatClassGUID varchar(40),
	cBusTypeGUID varchar(40), cDeptGUID varchar(40), cItemClassGUID varchar(40), cItemGUID varchar(40),
	cOppAccountGUID varchar(40), cTimeStamp varchar(40));

-- accounts (cCurGUID: the account's currency; null: the native one)
create table GL_Account (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), cCurGUID varchar(40));

-- AR (cFlag AR, cSupGUID the customer) and AP (cFlag AP) vouchers (021); iInitFlag 1 = opening voucher
create table AP_APVoucher (cGUID varchar(40) primary key, cVouCode varchar(60), dVouDate date,
	cVouTypeGUID varchar(40), cFlag varchar(4), cSupGUID varchar(40), cAcctAPGUID varchar(40), cAcctGUID varchar(40),
	cDeptGUID varchar(40), cEmpGUID varchar(40), iPayableAMT decimal(21,6), dAtTermDate date, cOrgCode varchar(40),
	iRedFlag int default 0, iInitFlag int default 0, iAffix int, cSummary varchar(400), cCreatorGUID varchar(40),
	cAuditGUID varchar(40), dAuditDate date, iAuditStatus int default 0, cAuditNotion varchar(400),
	cTimeStamp varchar(40));

-- AR/AP account settings (021 AcctUtil): per setting kind (cSetName: 供应商, 供应商类别, 客户, 客户类别, 地区, 基本设置, ...) and object
-- (cCurrentGUID) the AP and AR accounts, native (cAPAcctGUID) and foreign (_F, then _F1.._F3); an area class climbs cParentID
create table AP_AcctSetLine (cGUID varchar(40) primary key, cSetName varchar(60), cCurrentGUID varchar(40),
	cAPAcctGUID varchar(40), cAPAcctGUID_F varchar(40), cAPAcctGUID_F1 varchar(40), cAPAcctGUID_F2 varchar(40),
	cAPAcctGUID_F3 varchar(40), cARAcctGUID varchar(40), cARAcctGUID_F varchar(40), cARAcctGUID_F1 varchar(40),
	cARAcctGUID_F2 varchar(40), cARAcctGUID_F3 varchar(40));

create table AP_TPLConfig (cGUID varchar(40) primary key, cUserGUID varchar(40), cSubSysCode varchar(10),
	cTPLGUID varchar(40));

-- external systems, their users (cPWD encrypted by PasswordUtil) and the links of local users to them (001)
create table Co_ExSys (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200), iSync int);

create table Co_ExUser (cGUID varchar(40) primary key, cExSysGUID varchar(40), cCode varchar(60), cName varchar(200),
	cPWD varchar(400), iStatus int);

create table Co_UserRela (cGUID varchar(40) primary key, cUserGUID varchar(40), cExUserGUID varchar(40), iStatus int);

-- tax reports (023): categories, public templates, the reports (templateTable) with their cells and formulas, the saved
-- report of a period (reportTable; bChecked 1 = audited) and its cell values
create table TX_TaxCategory (cGUID varchar(40) primary key, cCode varchar(60), cName varchar(200));

create table TX_PubTemplate (cGUID varchar(40) primary key, cReportName varchar(80), cLabels varchar(1500), iType int,
	cTaxCategoryGUID varchar(40));

create table TX_Report (cGUID varchar(40) primary key, cReportName varchar(80), cLabels varchar(1500), iType int,
	cTaxCategoryGUID varchar(40), cCreator varchar(40), cMender varchar(40), dMendDate datetime);

create table TX_RptCell (cGUID varchar(40) primary key, cReportId varchar(40), cCellId varchar(60),
	cFormula varchar(2000), cBFormula varchar(2000), cBdcells varchar(2000), cDcells varchar(2000), cData varchar(2000));

create table TX_RptFormula (cGUID varchar(40) primary key, cFormulaId varchar(60), cReportId varchar(40),
	cText varchar(2000), iType int, cType varchar(40));

create table TX_ReportHis (cGUID varchar(40) primary key, cReportId varchar(40), cReportName varchar(80), iRptYear int,
	iStartPeriod int, iEndPeriod int, dStartDate date, dEndDate date, cInquireMode varchar(10), cLabels varchar(1500),
	cData varchar(4000), cTaxCategoryGUID varchar(40), bChecked int default 0, cCreator varchar(40), cMender varchar(40),
	dMendDate datetime);

create table TX_CellHistory (cGUID varchar(40) primary key, cReportHisId varchar(40), cCellId varchar(60),
	cData varchar(2000));

-- input VAT invoices (026): cInvoiceCode the number, cCode the code; cSumOutVATID set once the period is summed up
create table TX_InputVATInvoice (cGUID varchar(40) primary key, dInvoiceDate date, iYear int, iMonth int,
	cCode varchar(60), cInvoiceCode varchar(60), cSupGUID varchar(40), cSupTaxNo varchar(60), iNTaxAmount decimal(21,6),
	iTaxAmount decimal(21,6), iTaxRate decimal(21,6), iCheckTime date, iCheckResult int, iTaxInvoCat int, iRedInvo int,
	iStatus int, iDataSource int, cSumOutVATID varchar(40), cBillCode varchar(60));

-- work tables of the consignment-in (代销) and entrusted-out (委托) ledgers (020 ReturnDx/ReturnWtLineInfoPlugin tableName)
create table ST_DxLedgerTMP (cGUID varchar(40) primary key, cTimeStamp varchar(40), insertDate varchar(30),
	flag varchar(100), iYear varchar(20), period varchar(20), dDate date, cBillCode varchar(60), cBusName varchar(60),
	cSupGUID varchar(40), cSupName varchar(200), cMatGUID varchar(40), cMatName varchar(200), cBatchGUID varchar(60),
	iInUnitQTY decimal(21,6), iInAMT decimal(21,6), iInUnitPrice decimal(21,6), iSettleQTY decimal(21,6),
	iSettleAMT decimal(21,6), iSettleUnitPrice decimal(21,6), iEndQTY decimal(21,6), iEndAMT decimal(21,6),
	iEndPrice decimal(21,6), iStkEndQTY decimal(21,6), iStkEndAMT decimal(21,6), iStkEndPrice decimal(21,6),
	iPrecision int);

create table ST_WtLedgerTMP (cGUID varchar(40) primary key, cTimeStamp varchar(40), insertDate varchar(30),
	flag varchar(100), dDate date, cBillCode varchar(60), cBusName varchar(60), cStoreGUID varchar(40),
	cStoreName varchar(200), cBatchGUID varchar(60), cMatGUID varchar(40), iOutQTY decimal(21,6), iOutAMT decimal(21,6),
	iOutUnitPrice decimal(21,6), iSettleQTY decimal(21,6), iSettleAMT decimal(21,6), iSettleUnitPrice decimal(21,6),
	iEndQTY decimal(21,6), iEndAMT decimal(21,6), iEndPrice decimal(21,6), iPrecision int);

create table TX_OutputVATInvoice (cGUID varchar(40) primary key, dInvoiceDate date, iYear smallint, iMonth smallint,
	cCode varchar(100), cInvoiceCode varchar(100), cCustGUID varchar(40), cCustTaxNo varchar(60),
	iNTaxAmount decimal(21,6), iTaxRate decimal(21,6), iTaxAmount decimal(21,6), iTaxInvoCat smallint, iRedInvo smallint,
	cSumOutVATID varchar(40), iStatus smallint, cBillCode varchar(60), iDataSource smallint, iMachineNo smallint,
	iTaxMonth smallint, cCustName varchar(200), cAddTel varchar(300), cAccount varchar(200), cCreator varchar(50),
	cChecker varchar(50), cPayee varchar(50), cSaBillCode varchar(50), iList smallint, iRepair smallint, iPrint smallint,
	cRemark varchar(255), cTimeStamp varchar(40));

create table TX_OutputVATInvoiceLine (cGUID varchar(40) primary key, cHeadGUID varchar(40), iNumber smallint,
	iLineType smallint, iAMT decimal(21,6), iAMT_discount decimal(21,6), iTaxRate decimal(21,6), iTax decimal(21,6),
	iTax_discount decimal(21,6), iTotal decimal(21,6), iTotal_discount decimal(21,6), cMatGUID varchar(40),
	cMatCode varchar(60), cMatName varchar(200), cSpec varchar(200), cUnitName varchar(100), iQTY decimal(21,6),
	iPrice decimal(21,6), iTaxPrice decimal(21,6), iTaxFlag smallint, iDisGUID varchar(40), iDataSource smallint,
	iQTYPrcs smallint, iPricePrcs smallint, iTaxPricePrcs smallint, cTimeStamp varchar(40));

create table TMP_A3_OutputVATInvoice (cGUID varchar(40), user_cguid varchar(40), src int, dInvoiceDate date,
	cCode varchar(100), cInvoiceCode varchar(100), cCustGUID varchar(40), cCustName varchar(200), cCustTaxNo varchar(60),
	iNTaxAmount decimal(21,6), iTaxAmount decimal(21,6), iTaxRate decimal(21,6), iTaxInvoCat smallint, iRedInvo smallint,
	iStatus smallint, iDataSource smallint, primary key (cGUID, user_cguid, src));

create table CA_CashStatement (cGUID varchar(40) primary key, dDate date, iYear int, iMonth int, cSummary varchar(200),
	iDebitAMT decimal(21,6), iCreditAMT decimal(21,6));

create table CA_CorpStatement (cGUID varchar(40) primary key, cBankAccGUID varchar(40), dDate date, iYear int,
	iMonth int, cSummary varchar(200), iDebitAMT decimal(21,6), iCreditAMT decimal(21,6));

-- 024 the platform's users (cPKID the id, cDESCP the name shown), read by the output-invoice Excel import
create table pl_user (cPKID varchar(40) primary key, cDESCP varchar(200));
