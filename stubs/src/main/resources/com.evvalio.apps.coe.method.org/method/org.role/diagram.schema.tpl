// Stand-in for the platform's role method: only the shape that the PAL's code names.
Schema.addCategory({name:"org_role", text:"角色", dataAttributes:[]});
Schema.addShape({name:"role", title:"角色", text:"角色", category:"org_role", props:{w:110, h:50}, dataAttributes:[]});
