Schema.addCategory({name:"process_epc", text:"EPC", dataAttributes:[]});
Schema.addShape({name:"event", title:"事件", text:"事件", category:"process_epc", props:{w:110, h:50}, dataAttributes:[]});
Schema.addShape({name:"function", title:"功能", text:"功能", category:"process_epc", props:{w:110, h:50}, dataAttributes:[]});
