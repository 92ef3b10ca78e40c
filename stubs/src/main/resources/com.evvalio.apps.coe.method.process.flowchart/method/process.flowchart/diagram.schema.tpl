// Stand-in for the platform's flowchart method: only the shapes that the PAL's code asks for by title.
Schema.addCategory({name:"process_flowchart", text:"流程图", dataAttributes:[]});
Schema.addShape({name:"terminator", title:"开始/结束", text:"开始/结束", category:"process_flowchart", props:{w:100, h:40}, dataAttributes:[]});
Schema.addShape({name:"decision", title:"判定", text:"判定", category:"process_flowchart", props:{w:90, h:46}, dataAttributes:[]});
