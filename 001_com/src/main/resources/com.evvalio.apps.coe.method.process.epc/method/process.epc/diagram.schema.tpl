Schema.addCategory({name:"process_epc", text:"EPC", dataAttributes:[]});
Schema.addShape({name:"event", title:"事件", text:"事件", category:"process_epc", props:{w:110, h:50}, dataAttributes:[]});
Schema.addShape({name:"function", title:"功能", text:"功能", category:"process_epc", props:{w:110, h:50}, dataAttributes:[]});
Schema.addShape({name:"method_approval_node", title:"人工节点", text:"人工节点", category:"process_epc", props:{w:110, h:50}, dataAttributes:[]});
Schema.addShape({name:"method_service_node", title:"自动节点", text:"自动节点", category:"process_epc", props:{w:110, h:50}, dataAttributes:[]});
Schema.addShape({name:"method_approval_node3", title:"人工节点3", text:"人工节点", category:"process_epc", props:{w:110, h:50}, dataAttributes:[]});
Schema.addShape({name:"method_service_node4", title:"自动节点4", text:"自动节点", category:"process_epc", props:{w:110, h:50}, dataAttributes:[]});
