-- findAdjustByBillCode
select a.cGUID from IA_Adjust a where a.cBillCode = :cBillCode
-- findAdjustByBillCodeAndGUID
select a.cGUID from IA_Adjust a where a.cBillCode = :cBillCode and a.cGUID <> :cGUID
-- selectSubsidiaryLedgerByID
select sl.cGUID, sl.cStkLineGUID, sl.iInQTY, sl.iInUnitPrice, sl.iInAMT from IA_SubsidiaryLedger sl where sl.cStkLineGUID = ? and sl.iRSFlag = 1
-- selectAdjustByID
select a.* from IA_Adjust a where a.cGUID = :cGUID
-- checkHasSettedByGUID
select 1 as iHas from CO_RelationMain r where r.cSMainID = :cGUID
-- selectDeptByEmp
select e.cDeptGUID from CM_Employee e where e.cGUID = :cEmpGUID
-- findInAdjustBillData
select c.cMatID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, c.cBatchGUID, 0 - c.iCost as iAMT
from ST_CurAccount c join CM_Material m on m.cGUID = c.cMatID
where c.cStoreGUID = :cStoreGUID and c.iCurQuan = 0 and c.iCost <> 0 order by m.cMatCode, c.cBatchGUID
-- getInitPeriod
select s.iYear, s.iMonth from CO_SysInit s where s.cSubSysCode = ?
-- deleteAdjustLineByHeadGUID
delete from IA_AdjustLine where cHeadGUID = ?
-- deleteAdjustByID
delete from IA_Adjust where cGUID = ?
-- getPU_CSESettleBill
select b.cGUID, b.cBillCode, b.cDeptGUID, b.cEmpGUID, b.cCreatorGUID from PU_CSESettleBill b where b.cGUID = ?
-- getPU_CSESettleBillAdjustedData
select a.cGUID as cguid, a.cStoreGUID, a.cMatGUID, a.iSettleAmount - a.iReciveAmount as iAMT, a.cSettleObjectGUID, a.cSettleObjectLineGUID
from ST_CSESettleBillAssistLine a
where a.cSettlebillGUID = ? and a.iSettleObject in ('2', '3') and a.iSettleAmount - a.iReciveAmount <> 0
order by a.iNumber
