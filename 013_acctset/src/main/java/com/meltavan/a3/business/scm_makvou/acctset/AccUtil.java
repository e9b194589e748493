/*
 * Finds a ledger account GUID for an inventory line by running a fixed chain of named database
 * queries, from the most specific key combination down to a default, and returning the first
 * result that is not blank. getMatAcctGUID looks up the inventory account by business type,
 * material, material class and store. getOppAcctGUID looks up the counter account by business type
 * GUID, material, material class and department, and adds item class and item when
 * blnUseItemAndItemClass is true. Both methods turn missing context entries into "*" and put the
 * values on a DataMsgBus, which the named queries read by key. Where material class is a key, the
 * code climbs the class tree through getMatCParentIdWithId and reruns the query with positional
 * parameters for each ancestor.
 */
package com.meltavan.a3.business.scm_makvou.acctset;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.util.Map;

/**
 * 
 * 对外提供1、获取存货科目GUID；2、获取对方科目GUID。
 *
 */
public class AccUtil {

    /**
     * Database service used by every lookup; all query names are prefixed with
     * "business_a3scm_makVou_genVou.".
     */
    private DbSvr dbsvr;
    /**
     * Only read inside getOppAcctGUID; while false, every step whose query name carries Ic or IcI
     * (item class, item) is skipped, leaving only the business, material, class and department
     * combinations.
     */
    private boolean blnUseItemAndItemClass = false; //默认不启用项目、项目大类

    /**
     * Keeps no per-call state, so one instance can serve repeated calls as long as the DbSvr it
     * wraps allows that.
     */
    public AccUtil(DbSvr dbsvr) {
        this.dbsvr = dbsvr;
    }

    /**
     * 通过业务上下文件中的参数，获得存货科目账号guid；
     * 1、getMatAcctWithBusTypeAndMatAndStore
     * 2、getMatAcctWithBusTypeAndMat
     * 3、getMatAcctWithBusTypeAndMatcAndStore
     * 4、getMatAcctWithBusTypeAndMatc 
     * 5、getMatAcctWithBusTypeAndStore
     * 6、getMatAcctWithBusType
     * 7、getMatAcctWithMatandStore
     * 8、getMatAcctWithMat
     * 9、getMatAcctWithMatCandStore（含父级物料分类）
     * 10、getMatAcctWithMatClass（含父级物料分类）
     * 11、getMatAcctWithStore
     * 12、getMatAcctDefault
     */
    public String getMatAcctGUID(Map<String, Object> context) {
        // A missing or null context entry becomes "*", so every bus key always has a value; the
        // queries get "*" rather than null for a key the caller did not supply.
        String cBusType = null == context.get("cBusType") ? "*" : context.get("cBusType").toString();
        String cMatGUID = null == context.get("cMatGUID") ? "*" : context.get("cMatGUID").toString();
        String cMatClassGUID = null == context.get("cMatClassGUID") ? "*" : context.get("cMatClassGUID").toString();
        String cStoreGUID = null == context.get("cStoreGUID") ? "*" : context.get("cStoreGUID").toString();

        // The same bus feeds every non-recursive query below, and each query picks the keys it
        // needs by name.
        DataMsgBus bus = new DataMsgBus();
        bus.send("cBusType", cBusType);
        bus.send("cMatGUID", cMatGUID);
        bus.send("cMatClassGUID", cMatClassGUID);
        bus.send("cStoreGUID", cStoreGUID);

        // Set again by each step below; the chain stops at the first value that passes
        // isAccountcGuidNotNull.
        String cAccountGUID = "";

        // First and most specific match: business type, material and store together. Each later
        // step drops or widens a key, so the order decides which rule wins when several match.
        cAccountGUID = getAccountcGuid("getMatAcctWithBusTypeAndMatAndStore", bus);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;
        cAccountGUID = getAccountcGuid("getMatAcctWithBusTypeAndMat", bus);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;
        cAccountGUID = getAccountcGuid("getMatAcctWithBusTypeAndMatcAndStore", bus);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;
        cAccountGUID = getAccountcGuid("getMatAcctWithBusTypeAndMatc", bus);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;
        cAccountGUID = getAccountcGuid("getMatAcctWithBusTypeAndStore", bus);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;
        cAccountGUID = getAccountcGuid("getMatAcctWithBusType", bus);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;
        cAccountGUID = getAccountcGuid("getMatAcctWithMatandStore", bus);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;
        cAccountGUID = getAccountcGuid("getMatAcctWithMat", bus);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;
        cAccountGUID = getAccountcGuid("getMatAcctWithMatCandStore", bus);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;

        // Runs after the exact class-and-store query misses. It repeats that match for each
        // ancestor class of cMatClassGUID with the same store, before store is dropped from the
        // search.
        cAccountGUID = getAccountcGuidByMatClassParentGuidAndStoreGuid(cMatClassGUID, cStoreGUID);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;

        // Class-only match on the line's own class; its ancestors are tried in the next step.
        cAccountGUID = getAccountcGuid("getMatAcctWithMatClass", bus);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;

        // Same climb as above but without store, so a parent class's store-independent account is
        // preferred to a store-only rule.
        cAccountGUID = getAccountcGuidByMatClassParentGuid(cMatClassGUID);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;

        cAccountGUID = getAccountcGuid("getMatAcctWithStore", bus);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;
        // Last resort. If the default query also gives nothing, the method returns whatever that
        // query returned, which may be null or blank rather than "".
        cAccountGUID = getAccountcGuid("getMatAcctDefault", bus);
        if (isAccountcGuidNotNull(cAccountGUID))
            return cAccountGUID;

        // Reached only when every step failed; callers should test the result for blank as well as
        // null.
        return cAccountGUID;
    }

    
    
    /**
     * A result counts as found only when it is non-null and not blank by StringUtil.isBlank. This
     * test also ends every parent-class walk when the parent query gives null or blank.
     */
    private boolean isAccountcGuidNotNull(String cAccountGUID) {
        return cAccountGUID != null && !StringUtil.isBlank(cAccountGUID);
    }

    /**
     * Builds the full query id from the short name and passes the shared bus as named parameters;
     * used only by getMatAcctGUID.
     */
    private String getAccountcGuid(String name,DataMsgBus bus) {
        return dbsvr.queryForString("business_a3scm_makVou_genVou."+name, bus);
    }
    
    /**
     * 得到存货科目（getMatAcctGUID）时，需要遍历物料所属的父级档案.
     * @param cMatClassGUID 物料的分类
     * @param cStoreGUID 仓库Guid
     * @return 存货科目的Guid
     */
    private String getAccountcGuidByMatClassParentGuidAndStoreGuid(String cMatClassGUID, String cStoreGUID) {
        // Stays "" when the class has no parent, because the loop body then never runs.
        String cAccountGUID = "";
        // 获取父级物料分类guid
        String cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                new Object[] { cMatClassGUID });
        // Starts from the parent, not the class itself, since the caller has already queried the
        // class itself. Example: chain C3 → C2 → C1 → blank. It tries C2 and then C1 with the
        // store and stops when the parent of C1 comes back blank.
        while (isAccountcGuidNotNull(cParentGuid)) {
            // Positional parameters in the order ancestor class, store, reusing the query name
            // that getMatAcctGUID ran with the bus.
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatAcctWithMatCandStore", new Object[] {
                    cParentGuid, cStoreGUID });
            if (isAccountcGuidNotNull(cAccountGUID)) {
                break;
            } else {
                // Moves one level up only after a miss; a hit breaks out with the account still
                // set.
                cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                        new Object[] { cParentGuid });
            }
        }

        // When the walk runs out of ancestors, this holds the last query's miss (null or blank),
        // not necessarily "".
        return cAccountGUID;
    }

    /**
     * 逐级向上遍历父级物料分类，查找其存货科目的Guid.
     */
    private String getAccountcGuidByMatClassParentGuid(String cMatClassGUID) {
        // Same shape as the store-aware walk above, minus the store parameter.
        String cAccountGUID = "";
        // 获取父级物料分类guid
        String cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                new Object[] { cMatClassGUID });
        // The loop ends either on a found account or when an ancestor has no parent.
        while (isAccountcGuidNotNull(cParentGuid)) {
            // Only the ancestor class GUID is passed positionally to the class-only account query.
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatAcctWithMatClass", new Object[] { cParentGuid });
            if (isAccountcGuidNotNull(cAccountGUID)) {
                break;
            } else {
                cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                        new Object[] { cParentGuid });
            }
        }

        return cAccountGUID;
    }

    /**
     * <p>根据业务上下文（context）中的参数确定对方科目</p> <p>
     * 依次按业务类型、物料、物料分类（含父级）、部门组合查询，启用项目时还带项目大类、项目；
     * 取到第一个非空结果即返回，否则取默认对方科目。</p>
     * @param context 业务上下文
     * @return guid
     */
    public String getOppAcctGUID(Map<String, Object> context) {
        // Reused by every step; the first value that passes isAccountcGuidNotNull is returned at
        // once.
        String cAccountGUID = "";
        String cParentGuid;

        String cMatGUID = null == context.get("cMatGUID") ? "*" : context.get("cMatGUID").toString();
        String cMatClassGUID = null == context.get("cMatClassGUID") ? "*" : context.get("cMatClassGUID").toString();
        // Reads key cBusTypeGUID, unlike getMatAcctGUID which reads cBusType, so a context built
        // for one method may not feed the other.
        String cBusTypeGUID = null == context.get("cBusTypeGUID") ? "*" : context.get("cBusTypeGUID").toString();
        String cDeptGUID = null == context.get("cDeptGUID") ? "*" : context.get("cDeptGUID").toString();
        String cItemClassGUID = null == context.get("cItemClassGUID") ? "*" : context.get("cItemClassGUID").toString();
        String cItemGUID = null == context.get("cItemGUID") ? "*" : context.get("cItemGUID").toString();

        // Six keys go on the bus, including the item ones, even when blnUseItemAndItemClass is
        // false.
        DataMsgBus bus = new DataMsgBus();
        bus.send("cMatGUID", cMatGUID);
        bus.send("cMatClassGUID", cMatClassGUID);
        bus.send("cBusTypeGUID", cBusTypeGUID);
        bus.send("cDeptGUID", cDeptGUID);
        bus.send("cItemClassGUID", cItemClassGUID);
        bus.send("cItemGUID", cItemGUID);

        // The item-aware variants of the business-plus-material match are tried before the plain
        // ones, from all keys down to business, material and item class only.
        if (blnUseItemAndItemClass) {
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMatDepIcI", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMatIcI", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMatDepIc", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMatIc", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }
        }

        // Business, material and department; reached directly when the item flag is false.
        cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMatDep", bus);
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // Last material-level match under business type; after it the search moves to material
        // class.
        cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMat", bus);
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }
        // Cleared before the class-level steps; every branch that follows assigns it again before
        // reading it.
        cAccountGUID = "";

        if (blnUseItemAndItemClass) {
            // From here each class-level step is a pair: the bus query tests the line's own class,
            // then a loop reruns the same query name for each ancestor.
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMcDepIcI", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            // 物料父级
            cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                    new Object[] { cMatClassGUID });
            // If cMatClassGUID has no parent, the loop never runs and cAccountGUID keeps the miss
            // from the bus query above, so the check after the loop falls through.
            while (isAccountcGuidNotNull(cParentGuid)) {
                // Positional order here is business type, ancestor class, department, item class,
                // item; it replaces the named bus keys for this call.
                cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMcDepIcI", new Object[] {
                        cBusTypeGUID, cParentGuid, cDeptGUID, cItemClassGUID, cItemGUID });
                if (isAccountcGuidNotNull(cAccountGUID)) {
                    break;
                } else {
                    cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                            new Object[] { cParentGuid });
                }
            }
            // Needed because the loop can end two ways: by break with a hit, or by running out of
            // ancestors, leaving a miss.
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            // Drops department but keeps item class and item; each later step in this block drops
            // one more key.
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMcIcI", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            // 物料父级
            cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                    new Object[] { cMatClassGUID });
            while (isAccountcGuidNotNull(cParentGuid)) {
                cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMcIcI", new Object[] {
                        cBusTypeGUID, cParentGuid, cItemClassGUID, cItemGUID });
                if (isAccountcGuidNotNull(cAccountGUID)) {
                    break;
                } else {
                    cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                            new Object[] { cParentGuid });
                }
            }
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMcDepIc", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            // 物料父级
            cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                    new Object[] { cMatClassGUID });
            while (isAccountcGuidNotNull(cParentGuid)) {
                cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMcDepIc", new Object[] {
                        cBusTypeGUID, cParentGuid, cDeptGUID, cItemClassGUID });
                if (isAccountcGuidNotNull(cAccountGUID)) {
                    break;
                } else {
                    cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                            new Object[] { cParentGuid });
                }
            }
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMcIc", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            // 物料父级
            cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                    new Object[] { cMatClassGUID });
            while (isAccountcGuidNotNull(cParentGuid)) {
                cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMcIc", new Object[] {
                        cBusTypeGUID, cParentGuid, cItemClassGUID });
                if (isAccountcGuidNotNull(cAccountGUID)) {
                    break;
                } else {
                    cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                            new Object[] { cParentGuid });
                }
            }
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }
        }

        // Business type, class and department; the first class-level step run when the item flag
        // is false.
        cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMcDep", bus);
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // 物料父级
        cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                new Object[] { cMatClassGUID });
        // Ancestor walk for the same match; positional order is business type, ancestor class,
        // department.
        while (isAccountcGuidNotNull(cParentGuid)) {
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMcDep", new Object[] {
                    cBusTypeGUID, cParentGuid, cDeptGUID });
            if (isAccountcGuidNotNull(cAccountGUID)) {
                break;
            } else {
                cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                        new Object[] { cParentGuid });
            }
        }
        // Falls through when the walk ended on a blank parent, moving on to the match without
        // department.
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // Business type and class only, then the same ancestor walk with two positional values.
        cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMc", bus);
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // 物料父级
        cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                new Object[] { cMatClassGUID });
        while (isAccountcGuidNotNull(cParentGuid)) {
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusMc", new Object[] {
                    cBusTypeGUID, cParentGuid });
            if (isAccountcGuidNotNull(cAccountGUID)) {
                break;
            } else {
                cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                        new Object[] { cParentGuid });
            }
        }
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // Once class matches under business type are used up, business type is paired only with
        // department and item keys.
        if (blnUseItemAndItemClass) {
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusDepIcI", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusIcI", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusDepIc", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusIc", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }
        }

        // Business and department only; after this, business type is dropped from every step until
        // getOppAcctWithBus.
        cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBusDep", bus);
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }


        // Material without business type, most specific first, as in the business-qualified block
        // above.
        if (blnUseItemAndItemClass) {
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMatDepIcI", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMatIcI", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMatDepIc", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMatIc", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }
        }

        // Material and department, then material alone.
        cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMatDep", bus);
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMat", bus);
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // Class without business type. The pairs of a bus query followed by an ancestor walk
        // repeat here with business type left out of each positional array.
        if (blnUseItemAndItemClass) {
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMcDepIcI", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            // 物料父级
            cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                    new Object[] { cMatClassGUID });
            // Positional order is ancestor class, department, item class, item; compare the
            // business-qualified walk, which puts business type first.
            while (isAccountcGuidNotNull(cParentGuid)) {
                cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMcDepIcI", new Object[] {
                        cParentGuid, cDeptGUID, cItemClassGUID, cItemGUID });
                if (isAccountcGuidNotNull(cAccountGUID)) {
                    break;
                } else {
                    cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                            new Object[] { cParentGuid });
                }
            }
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMcIcI", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            // 物料父级
            cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                    new Object[] { cMatClassGUID });
            while (isAccountcGuidNotNull(cParentGuid)) {
                cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMcIcI", new Object[] {
                        cParentGuid, cItemClassGUID, cItemGUID });
                if (isAccountcGuidNotNull(cAccountGUID)) {
                    break;
                } else {
                    cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                            new Object[] { cParentGuid });
                }
            }
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMcIc", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            // 物料父级
            cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                    new Object[] { cMatClassGUID });
            while (isAccountcGuidNotNull(cParentGuid)) {
                cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMcIc", new Object[] {
                        cParentGuid, cItemClassGUID });
                if (isAccountcGuidNotNull(cAccountGUID)) {
                    break;
                } else {
                    cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                            new Object[] { cParentGuid });
                }
            }
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }
        }

        // Class and department without business type; ancestors follow in the next loop.
        cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMcDep", bus);
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // 物料父级
        cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                new Object[] { cMatClassGUID });
        // Each walk restarts from the parent of cMatClassGUID, so with the flag false the same
        // class chain is climbed up to four times in one call.
        while (isAccountcGuidNotNull(cParentGuid)) {
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMcDep", new Object[] {
                    cParentGuid, cDeptGUID });
            if (isAccountcGuidNotNull(cAccountGUID)) {
                break;
            } else {
                cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                        new Object[] { cParentGuid });
            }
        }
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // Broadest class match: class alone, then each ancestor with only its own GUID.
        cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMc", bus);
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // 物料父级
        cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                new Object[] { cMatClassGUID });
        while (isAccountcGuidNotNull(cParentGuid)) {
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithMc", new Object[] {
                    cParentGuid });
            if (isAccountcGuidNotNull(cAccountGUID)) {
                break;
            } else {
                cParentGuid = dbsvr.queryForString("business_a3scm_makVou_genVou.getMatCParentIdWithId",
                        new Object[] { cParentGuid });
            }
        }
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // Item class and item with no material, class or department; skipped while the flag is
        // false.
        if (blnUseItemAndItemClass) {
            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithIcI", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }

            cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithIc", bus);
            if (isAccountcGuidNotNull(cAccountGUID)) {
                return cAccountGUID;
            }
        }

        // Department alone comes before business type alone, so a department rule beats a
        // business-type-only rule.
        cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithDep", bus);
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // Business type alone; next to last before the default.
        cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctWithBus", bus);
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // Default counter account. The bus is passed although a default query may read none of its
        // keys.
        cAccountGUID = dbsvr.queryForString("business_a3scm_makVou_genVou.getOppAcctDefault", bus);
        if (isAccountcGuidNotNull(cAccountGUID)) {
            return cAccountGUID;
        }

        // Returns "" rather than the default query's raw result, so callers never get null from
        // this method.
        return "";
    }

}
