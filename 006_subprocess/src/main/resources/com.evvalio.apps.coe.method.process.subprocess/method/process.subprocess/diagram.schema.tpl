Schema.addCategory({name:"process_subprocess", text:"端到端总图", dataAttributes:[]});
Schema.addShape({name:"subProcess", title:"子流程", text:"子流程", category:"process_subprocess", props:{w:150, h:66}, dataAttributes:[]});
Schema.addShape({name:"scopeLimitation", title:"范围框", text:"范围框", category:"process_subprocess", props:{w:300, h:200}, dataAttributes:[]});
