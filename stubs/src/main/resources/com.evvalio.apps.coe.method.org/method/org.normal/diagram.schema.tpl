// Stand-in for the platform's org method: only the shape that the PAL's code names, with the style that the org import copies.
Schema.addCategory({name:"org_normal", text:"组织", dataAttributes:[]});
Schema.addShape({name:"position", title:"岗位", text:"岗位", category:"org_normal", props:{w:110, h:50}, lineStyle:{lineWidth:1, lineColor:"50,50,50"}, fillStyle:{type:"solid", color:"255,255,255", angle:"0"}, path:[{actions:{ref:"rectangle"}}], textBlock:{x:"0", y:"0", w:"w", h:"h"}, dataAttributes:[]});
