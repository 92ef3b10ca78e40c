// Stand-in for the platform's org method: only the shape that the PAL's code names.
Schema.addCategory({name:"org_normal", text:"组织", dataAttributes:[]});
Schema.addShape({name:"position", title:"岗位", text:"岗位", category:"org_normal", props:{w:110, h:50}, dataAttributes:[]});
