/*
 * Add-on page that rewrites the ext2 column of role diagrams. A repository record qualifies when
 * its method is org.role and its ext2 names an entry present in PALRepositoryCache. For each such
 * record, ext2 becomes the list text "[org.role, <old ext2>]", while ext1, ext3 and ext4 are
 * written back as they were. Successes and failures are logged per record, the cache is reloaded
 * once if any row changed, and a summary string is returned.
 */
package com.evvalio.apps.coe.pal.addons;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.addons.AddOnsInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;

public class RefreshRoleExt2Web implements AddOnsInterface {

    @Override
    public String mainPage(UserContext userContext) {
        PALRepository dao = new PALRepository();
        List<PALRepositoryModel> _list = dao.getAllInstance();
        // Counts only the rows the DAO reports as updated. It stays 0 when the list is null.
        int i=0;
        if (_list != null) {
            SDK.getLogAPI().consoleInfo("[开始]刷新角色图EXT2字段内容");
            for (PALRepositoryModel model : _list) {
                if("org.role".equals(model.getMethodId()) && UtilString.isNotEmpty(model.getExt2()) && PALRepositoryCache.getCache().get(model.getExt2()) !=null){
                    List<String> processList = new ArrayList<>();
                    // ArrayList.toString gives the stored text, so an old ext2 of "abc" becomes
                    // "[org.role, abc]".
                    processList.add(0,"org.role");
                    processList.add(1,model.getExt2());
                    // An exception on one record is logged, and the loop goes on to the next
                    // record.
                    try {
                        int r = dao.updateRepositoryExt(model.getId(),model.getExt1(),processList.toString(),model.getExt3(),model.getExt4());
                        if(r>0){
                            SDK.getLogAPI().consoleInfo("[成功]刷新角色图EXT2字段内容，角色图["+model.getName()+"]["+model.getId()+"]["+model.getMethodId()+"]，由["+model.getExt2()+"]改为["+processList.toString()+"]");
                            i++;
                        }else{
                            SDK.getLogAPI().consoleErr("[失败]刷新角色图EXT2字段内容，角色图["+model.getName()+"]["+model.getId()+"]["+model.getMethodId()+"]，由["+model.getExt2()+"]改为["+processList.toString()+"]");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        SDK.getLogAPI().consoleErr("[失败]刷新角色图EXT2字段内容，角色图["+model.getName()+"]["+model.getId()+"]["+model.getMethodId()+"]，由["+model.getExt2()+"]改为["+processList.toString()+"]，错误信息："+e.getMessage());
                    }
                }
            }
            SDK.getLogAPI().consoleInfo("[完成]刷新角色图EXT2字段内容，总共更新["+i+"]条");
            // The cache is reloaded only when at least one row changed, so it matches the
            // rewritten ext2 values.
            if(i>0){
                PALRepositoryCache.getCache().reload();
            }
        }
        return "刷新角色图EXT2字段内容完成，总共更新["+i+"]条，详情见BPM平台日志";
    }

}
