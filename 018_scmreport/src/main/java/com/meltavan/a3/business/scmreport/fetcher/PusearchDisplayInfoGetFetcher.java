/*
 * Decides whether the current user may see purchase prices and returns two flags, "1" to show and
 * "0" to hide. getDisplayInfo looks up the permission A3_DisplayPUPrice for the user directly and,
 * if the user has any role, through all of that user's roles. Either source granting the
 * permission sets a flag to "1". Both flags query the same permission code, so against an
 * unchanged database they come out equal.
 */
package com.meltavan.a3.business.scmreport.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;

import java.util.ArrayList;
import java.util.List;

/*
 * 查询采购执行统计表字段对应信息展现前的确认 <br/>
 * 查询权限 
 */
public class PusearchDisplayInfoGetFetcher
{

    /**
     * Database handle set once by the constructor and used for every query in getDisplayInfo.
     */
    private DbSvr db;

    public PusearchDisplayInfoGetFetcher(DbSvr db)
    {
        this.db = db;
    }
    
    /*
     * 获得当前用户是否有显示采购价格的权限（用户权限或其角色权限）。 <br/>
     * 返回两个标志（"1" 显示，"0" 不显示）。 <br/>
     */
    public List<String> getDisplayInfo()
    {
        //用户在单据上 是否显示价格
        String resultUserDisplayDJ = db.getStringResult("select 1 from pl_user_perm u where u.cuser=? and u.cperm='A3_DisplayPUPrice'", new Object[] { SecurityService.getId() });
        String resultUserDisplayGJ = db.getStringResult("select 1 from pl_user_perm u where u.cuser=? and u.cperm='A3_DisplayPUPrice'", new Object[] { SecurityService.getId() });
        //对应用户的角色
        String strCrole =  db.getStringResult("select crole from pl_user_role u where u.cuser=?", new Object[] { SecurityService.getId() });
        String resultRoleDisplayDJ = null;
        String resultRoleDisplayGJ = null;
        if (strCrole!= null)
        {
            resultRoleDisplayDJ = db.getStringResult("select 1 from pl_role_perm u where u.crole in (select r.crole from pl_user_role r where r.cuser=?) and u.cperm='A3_DisplayPUPrice'", new Object[] { SecurityService.getId() });
            resultRoleDisplayGJ = db.getStringResult("select 1 from pl_role_perm u where u.crole in (select r.crole from pl_user_role r where r.cuser=?) and u.cperm='A3_DisplayPUPrice'", new Object[] { SecurityService.getId() });
        }else{
            resultRoleDisplayDJ ="0";
            resultRoleDisplayGJ ="0";
        }
        String resultDisplayDJ = null;
        String resultDisplayGJ = null;
        // A flag is "1" when either the user query or the role query returned "1"; e.g. user
        // result null and role result "1" gives "1", while both null gives "0".
        if(!"1".equals(resultUserDisplayDJ) && !"1".equals(resultRoleDisplayDJ))
        {
            resultDisplayDJ ="0";
        }else{
            resultDisplayDJ ="1";
        }
        
        if(!"1".equals(resultUserDisplayGJ) && !"1".equals(resultRoleDisplayGJ))
        {
            resultDisplayGJ ="0";
        }else{
            resultDisplayGJ ="1";
        }
        // Index 0 holds the flag computed for DJ and index 1 the one for GJ.
        List<String> resultList = new ArrayList<String>();
        resultList.add(resultDisplayDJ);
        resultList.add(resultDisplayGJ);
        return resultList;
    }
}
