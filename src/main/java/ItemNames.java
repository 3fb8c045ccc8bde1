/**
 * Turns an item id into its display name using a 312-entry string table filled once in the
 * constructor. The id is the array index, so names[id] serves ids 0 to 311 and any other id throws
 * ArrayIndexOutOfBoundsException. Many groups are runs of graded names with a fixed prefix order,
 * so the offset inside a run gives the grade. From id 180 onward, each name fills three ids in a
 * row.
 */
public class ItemNames
{
	/**
	 * Every index is assigned in the constructor, so no entry is null; the array is public and can
	 * be rewritten by any holder.
	 */
	public String names[] = new String[312];

	public ItemNames()
	{
		//布料
		names[0] = "普通毛料";
		names[1] = "中等毛料";
		names[2] = "上等毛料";
		names[3] = "高级毛料";
		names[4] = "特级毛料";
		names[5] = "普通棉料";
		names[6] = "中等棉料";
		names[7] = "上等棉料";
		names[8] = "高级棉料";
		names[9] = "特级棉料";
		names[10] = "普通丝绸";
		names[11] = "中等丝绸";
		names[12] = "上等丝绸";
		names[13] = "高级丝绸";
		names[14] = "特级丝绸";
		//珠宝

		names[15] = "普通红宝石";
		names[16] = "中等红宝石";
		names[17] = "上等红宝石";
		names[18] = "高级红宝石";
		names[19] = "特级红宝石";
		names[20] = "普通绿宝石";
		names[21] = "中等绿宝石";
		names[22] = "上等绿宝石";
		names[23] = "高级绿宝石";
		names[24] = "特级绿宝石";
		names[25] = "普通蓝宝石";
		names[26] = "中等蓝宝石";
		names[27] = "上等蓝宝石";
		names[28] = "高级蓝宝石";
		names[29] = "特级蓝宝石";

		//服装
		names[30] = "普通红色服装";
		names[31] = "中等红色服装";
		names[32] = "上等红色服装";
		names[33] = "高级红色服装";
		names[34] = "特级红色服装";

		names[35] = "普通绿色服装";
		names[36] = "中等绿色服装";
		names[37] = "上等绿色服装";
		names[38] = "高级绿色服装";
		names[39] = "特级绿色服装";

		names[40] = "普通蓝色服装";
		names[41] = "中等蓝色服装";
		names[42] = "上等蓝色服装";
		names[43] = "高级蓝色服装";
		names[44] = "特级蓝色服装";

		// Ids 45-49 hold empty strings, so they are in range but show no text.
		names[45] = "";
		names[46] = "";
		names[47] = "";
		names[48] = "";
		names[49] = "";

		// This run has no 普通 grade and starts at 中等, so it spans four ids and grade = id - 49; for
		// example, 52 gives grade 3, 高级.
		names[50] = "中等缝纫机";
		names[51] = "上等缝纫机";
		names[52] = "高级缝纫机";
		names[53] = "特级缝纫机";

		// Size runs use the order 微型, 小型, 中型, 大型, 特大型, so size = id - 54 here and id - 59 for the
		// next run.
		names[54] = "微型打印辊";
		names[55] = "小型打印辊";
		names[56] = "中型打印辊";
		names[57] = "大型打印辊";
		names[58] = "特大型打印辊";

		names[59] = "微型图板";
		names[60] = "小型图板";
		names[61] = "中型图板";
		names[62] = "大型图板";
		names[63] = "特大型图板";

		names[64] = "试衣镜";
		names[65] = "更衣室衣架";
		names[66] = "更衣室灯具";
		names[67] = "更衣室传感器";
		names[68] = "更衣室内装修";

		// Like 50-53, this run starts at 中等 and has four ids.
		names[69] = "中等布料系统";
		names[70] = "上等布料系统";
		names[71] = "高级布料系统";
		names[72] = "特级布料系统";

		names[73] = "普通收集工具";
		names[74] = "中等收集工具";
		names[75] = "上等收集工具";
		names[76] = "高级收集工具";
		names[77] = "特级收集工具";

		names[78] = "微型材料桶";
		names[79] = "小型材料桶";
		names[80] = "中型材料桶";
		names[81] = "大型材料桶";
		names[82] = "特大型材料桶";

		names[83] = "微型加工机";
		names[84] = "小型加工机";
		names[85] = "中型加工机";
		names[86] = "大型加工机";
		names[87] = "特大型加工机";

		// Ids 88-91 interleave two machines in medium and large sizes rather than forming one
		// five-size run.
		names[88] = "中型作业机床";
		names[89] = "大型作业机床";
		names[90] = "中型分配机";
		names[91] = "大型分配机";

		names[92] = "微型加工工具";
		names[93] = "小型加工工具";
		names[94] = "中型加工工具";
		names[95] = "大型加工工具";
		names[96] = "特型加工工具";

		names[97] = "纺织机";
		names[98] = "提货机";
		names[99] = "缝纫机";
		names[100] = "染色机";

		names[101] = "商店柜台";
		names[102] = "计算器";
		names[103] = "读卡器";
		names[104] = "收款机";

		names[105] = "放大镜";
		names[106] = "酒吧";
		names[107] = "熔炉";
		names[108] = "火炉";
		names[109] = "提取机";
		names[110] = "分类机";
		names[111] = "压缩机";
		names[112] = "压膜机";

		// Ids 113-116 are four advertising channels: newspaper, magazine, outdoor and television.
		names[113] = "报纸广告";
		names[114] = "杂志广告";
		names[115] = "户外广告";
		names[116] = "电视广告";

		names[117] = "木制模特";
		names[118] = "抽象模特";
		names[119] = "人物模特";
        names[120] = "超级模特";

        names[121] = "新款相机";
        names[122] = "镜头组";
        names[123] = "灯具组";

        names[124] = "视频编辑器";
        names[125] = "书报亭";

        names[126] = "沙发";
        names[127] = "大理石地板";
        names[128] = "样品架";
        names[129] = "吊灯";
        names[130] = "橱窗";
        names[131] = "衣架";

        names[132] = "服装展示";

        names[133] = "目录架";
        names[134] = "圆形架";
        names[135] = "装饰道具";
        names[136] = "壁橱货架";

        names[137] = "饰品展";
        names[138] = "高级工作间";
        names[139] = "装饰灯";
        names[140] = "花";
        names[141] = "护栏";
        names[142] = "帐篷";
        names[143] = "造景";
        names[144] = "野外照明";

        names[145] = "舞台";
        // The same name also appears at 131, so a name does not identify one id and a lookup by
        // name is ambiguous.
        names[146] = "衣架";
        names[147] = "化妆套装";
        names[148] = "化妆台";
        names[149] = "舞台照明";
        names[150] = "展示道具";

        names[151] = "货柜";
        names[152] = "霓虹灯";
        names[153] = "输送带";
        names[154] = "窗灯";
        names[155] = "收纳盒";
        names[156] = "音频系统";

        names[157] = "空调";
        names[158] = "空气净化器";
        names[159] = "装饰窗帘";
        // Ids 160-170 are foods and drinks, one item each, with no grades.
        names[160] = "牛奶";
        names[161] = "饼干";
        names[162] = "果汁";
        names[163] = "甜甜圈";
        names[164] = "可乐";
        names[165] = "汉堡包";
        names[166] = "罐装咖啡";
        names[167] = "比萨饼";
        names[168] = "可可";
        names[169] = "松饼";
        names[170] = "维生素饮料";
        // Ids 171-175 are animals.
        names[171] = "浣熊";
        names[172] = "狗";
        names[173] = "猫";
        names[174] = "熊";
        names[175] = "企鹅";
        // Ids 176-179 are empty, like 45-49.
        names[176] = "";
        names[177] = "";
        names[178] = "";
        names[179] = "";
        // From here to 311, each outfit name fills three consecutive ids, giving 44 outfits over
        // 132 ids. outfit = (id - 180) / 3 in integer division, so 187 gives 2 and shares its name
        // with 186 and 188.
        names[180] = "普通服饰";
        names[181] = "普通服饰";
        names[182] = "普通服饰";
        names[183] = "小市民套装";
        names[184] = "小市民套装";
        names[185] = "小市民套装";
        names[186] = "开朗星";
        names[187] = "开朗星";
        names[188] = "开朗星";
        names[189] = "金沙滩";
        names[190] = "金沙滩";
        names[191] = "金沙滩";
        names[192] = "卡哇伊";
        names[193] = "卡哇伊";
        names[194] = "卡哇伊";
        names[195] = "海盗王";
        names[196] = "海盗王";
        names[197] = "海盗王";
        names[198] = "女帝";
        names[199] = "女帝";
        names[200] = "女帝";
        names[201] = "乔治维亚";
        names[202] = "乔治维亚";
        names[203] = "乔治维亚";
        names[204] = "美登";
        names[205] = "美登";
        names[206] = "美登";
        names[207] = "杰西亚";
        names[208] = "杰西亚";
        names[209] = "杰西亚";
        names[210] = "杰森~皮特";
        names[211] = "杰森~皮特";
        names[212] = "杰森~皮特";
        names[213] = "米朗";
        names[214] = "米朗";
        names[215] = "米朗";
        names[216] = "古迟";
        names[217] = "古迟";
        names[218] = "古迟";
        names[219] = "路易唯登";
        names[220] = "路易唯登";
        names[221] = "路易唯登";
        names[222] = "华仑天奴";
        names[223] = "华仑天奴";
        names[224] = "华仑天奴";
        names[225] = "范斯哲";
        names[226] = "范斯哲";
        names[227] = "范斯哲";
        names[228] = "圣罗蓝";
        names[229] = "圣罗蓝";
        names[230] = "圣罗蓝";
        names[231] = "爱马士";
        names[232] = "爱马士";
        names[233] = "爱马士";
        names[234] = "谱拉达";
        names[235] = "谱拉达";
        names[236] = "谱拉达";
        names[237] = "帝奥";
        names[238] = "帝奥";
        names[239] = "帝奥";
        names[240] = "厦奈尔";
        names[241] = "厦奈尔";
        names[242] = "厦奈尔";
        names[243] = "美达员工服饰";
        names[244] = "美达员工服饰";
        names[245] = "美达员工服饰";
        names[246] = "美达黄金之风";
        names[247] = "美达黄金之风";
        names[248] = "美达黄金之风";
        names[249] = "美达紫色公主";
        names[250] = "美达紫色公主";
        names[251] = "美达紫色公主";
        names[252] = "美达湛蓝梦幻";
        names[253] = "美达湛蓝梦幻";
        names[254] = "美达湛蓝梦幻";
        names[255] = "美达浪漫樱花";
        names[256] = "美达浪漫樱花";
        names[257] = "美达浪漫樱花";
        names[258] = "美达糖果宝贝";
        names[259] = "美达糖果宝贝";
        names[260] = "美达糖果宝贝";
        names[261] = "美达魔法树妖";
        names[262] = "美达魔法树妖";
        names[263] = "美达魔法树妖";
        names[264] = "美达经典贵族";
        names[265] = "美达经典贵族";
        names[266] = "美达经典贵族";
        names[267] = "美达真爱之吻";
        names[268] = "美达真爱之吻";
        names[269] = "美达真爱之吻";
        names[270] = "美达顽皮魔女";
        names[271] = "美达顽皮魔女";
        names[272] = "美达顽皮魔女";
        names[273] = "美达水瓶星座";
        names[274] = "美达水瓶星座";
        names[275] = "美达水瓶星座";
        names[276] = "美达守护骑士";
        names[277] = "美达守护骑士";
        names[278] = "美达守护骑士";
        names[279] = "美达玫瑰之香";
        names[280] = "美达玫瑰之香";
        names[281] = "美达玫瑰之香";
        names[282] = "美达舞会皇后";
        names[283] = "美达舞会皇后";
        names[284] = "美达舞会皇后";
        names[285] = "美达海洋之星";
        names[286] = "美达海洋之星";
        names[287] = "美达海洋之星";
        names[288] = "美达翡翠之冠";
        names[289] = "美达翡翠之冠";
        names[290] = "美达翡翠之冠";
        names[291] = "美达天使嫁衣";
        names[292] = "美达天使嫁衣";
        names[293] = "美达天使嫁衣";
        names[294] = "美达赫拉诅咒";
        names[295] = "美达赫拉诅咒";
        names[296] = "美达赫拉诅咒";
        names[297] = "美达女神之爱";
        names[298] = "美达女神之爱";
        names[299] = "美达女神之爱";
        names[300] = "美达自由女神";
        names[301] = "美达自由女神";
        names[302] = "美达自由女神";
        names[303] = "魅力天空之翼";
        names[304] = "魅力天空之翼";
        names[305] = "魅力天空之翼";
        names[306] = "经典金色国度";
        names[307] = "经典金色国度";
        names[308] = "经典金色国度";
        names[309] = "梦幻水晶罗兰";
        names[310] = "梦幻水晶罗兰";
        // 311 is the last index the table holds, so adding another outfit also needs a longer
        // array at the declaration.
        names[311] = "梦幻水晶罗兰";

	}
}
