Schema.addCategory({name:"basic", text:"基础图形", dataAttributes:[]});
Schema.addShape({name:"standardText", title:"文本", text:"文本", category:"basic", props:{w:160, h:40}, dataAttributes:[]});
Schema.addShape({name:"rectangle", title:"矩形", text:"", category:"basic", props:{w:100, h:70}, dataAttributes:[]});
