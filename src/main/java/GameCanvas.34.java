import javax.microedition.lcdui.Canvas;

/**
 * The MIDP Canvas supplies painting and key handling. Runnable lets a Thread execute this object.
 */
class GameCanvas extends Canvas implements Runnable {

    public static final byte STATE_MENU = 33;
    /**
     * Unlike STATE_MENU, these two are non-static and non-final. Each GameCanvas carries its own
     * copy, the value can be reassigned, and they cannot serve as case labels in a switch.
     */
    byte KIND_BOSS = 9;
    byte ITEM_TYPE_POTION = 10;

    /**
     * Unit is a non-static inner class. Every Unit holds a reference to the GameCanvas that
     * created it and can only be built through such an instance.
     */
    class Unit {
        int apples ;
	int caseBranches ;
	int attack ;
	int action;
		int agility ;
	int doBranches ;
	int difficulty;
		int ammo ;
	int cooldown ;
		int flag ;
	int berries;

	/**
	 * All four arrays have length 2. reset() relies on this length with a fixed loop bound.
	 */
	int slotA[] = new int[2];
	int slotB[] = new int[2];
	int charBranches[] = new int[2];
	int dirtyFlags[] = new int[2];
	
	/**
	 * reset() zeroes each field and array element in place and allocates nothing. Any code that
	 * holds a reference to one of these arrays sees the zeros instead of a stale copy.
	 */
	public void reset() {
	   // The chained assignment runs from right to left. Every field here is an int, so each one
	   // receives 0 without a cast.
	   apples=caseBranches=attack=action=agility=
	   doBranches=difficulty=ammo=cooldown=flag=berries=0;
	   // The bound 2 has to match the array lengths above. With longer arrays the tail would keep
	   // old values. With shorter arrays this loop would throw ArrayIndexOutOfBoundsException.
	   for (int i = 0; i < 2; i++) {
	  slotA[i] = slotB[i] = charBranches[i] = dirtyFlags[i] = 0;
		}
	}	
  }

	// Заполняет таблицу настроек значениями по умолчанию.
	public Settings createSettings() {
	  // The Settings constructor has to allocate every array written below, at least as long as
	  // its highest index here: frameDelays and passable 341, records and exits 128, states 170,
	  // dirFlags 70, tileIds 20, widths and heights 5, and ranks, ratios, lanesX and cells 3. It
	  // also has to fill records and cells with objects, because fields of their elements are set
	  // directly. A null element throws NullPointerException, and a shorter array throws
	  // ArrayIndexOutOfBoundsException.
	  Settings unit=new Settings();
	// Any scalar not assigned here keeps Java's default of zero. offsetX, bonus and offsetY are
	// set to 0 explicitly, so their value is plain at a glance.
	unit.stepSize =2; unit.maxHealth=127; unit.maxMana=95; unit.screenWidth=264; unit.screenHeight=196; unit.tileWidth=127; unit.tileHeight=95; unit.columns=3; unit.rows=3; unit.startIndex=0; unit.spawnDelay=90; unit.lives=2; unit.speed=100; unit.totalExp=370000; unit.baseCost=1000; unit.unitCost=380; unit.upgradeCost=462; unit.repairCost=421; unit.sellPrice=81; unit.buildCost=436; unit.maxScore=821; unit.healRate=261; unit.manaRate=261; unit.shieldRate=261; unit.maxUnits=21; unit.frameCount=4; unit.phases=2; unit.totalFrames=1808; unit.maxLevel=6; unit.layers=15; unit.offsetX=0; unit.bonus=0; unit.offsetY=0;
	// Each widths entry equals the heights entry at the same index, giving five square sizes.
	// tileIds is non-negative only at indices 0 to 7; indices 8 to 19 hold -1.
	unit.widths[0]=240; unit.heights[0]=240; unit.widths[1]=256; unit.heights[1]=256; unit.widths[2]=200; unit.heights[2]=200; unit.widths[3]=256; unit.heights[3]=256; unit.widths[4]=200; unit.heights[4]=200; unit.cols2=3; unit.rows2=3; unit.bounce=21; unit.penalty=0; unit.tileIds[0]=35; unit.tileIds[1]=29; unit.tileIds[2]=248;
	unit.tileIds[3]=183; unit.tileIds[4]=245; unit.tileIds[5]=19; unit.tileIds[6]=233; unit.tileIds[7]=6; unit.tileIds[8]=-1; unit.tileIds[9]=-1;
	// Entries 0 to 35 follow 8 + 2*i. For example, index 10 holds 28 and index 35 holds 78.
	// Entries 36 to 99 are zero.
	unit.tileIds[10]=-1; unit.tileIds[11]=-1; unit.tileIds[12]=-1; unit.tileIds[13]=-1; unit.tileIds[14]=-1; unit.tileIds[15]=-1; unit.tileIds[16]=-1; unit.tileIds[17]=-1; unit.tileIds[18]=-1; unit.tileIds[19]=-1; unit.frameDelays[0]=8; unit.frameDelays[1]=10; unit.frameDelays[2]=12; unit.frameDelays[3]=14; unit.frameDelays[4]=16; unit.frameDelays[5]=18; unit.frameDelays[6]=20; unit.frameDelays[7]=22; unit.frameDelays[8]=24; unit.frameDelays[9]=26;
	unit.frameDelays[10]=28; unit.frameDelays[11]=30; unit.frameDelays[12]=32; unit.frameDelays[13]=34; unit.frameDelays[14]=36; unit.frameDelays[15]=38; unit.frameDelays[16]=40; unit.frameDelays[17]=42; unit.frameDelays[18]=44; unit.frameDelays[19]=46; unit.frameDelays[20]=48; unit.frameDelays[21]=50; unit.frameDelays[22]=52; unit.frameDelays[23]=54; unit.frameDelays[24]=56; unit.frameDelays[25]=58; unit.frameDelays[26]=60; unit.frameDelays[27]=62; unit.frameDelays[28]=64; unit.frameDelays[29]=66; unit.frameDelays[30]=68; unit.frameDelays[31]=70; unit.frameDelays[32]=72; unit.frameDelays[33]=74; unit.frameDelays[34]=76; unit.frameDelays[35]=78; unit.frameDelays[36]=0; unit.frameDelays[37]=0; unit.frameDelays[38]=0;
	unit.frameDelays[39]=0; unit.frameDelays[40]=0; unit.frameDelays[41]=0; unit.frameDelays[42]=0; unit.frameDelays[43]=0; unit.frameDelays[44]=0; unit.frameDelays[45]=0; unit.frameDelays[46]=0; unit.frameDelays[47]=0; unit.frameDelays[48]=0; unit.frameDelays[49]=0; unit.frameDelays[50]=0; unit.frameDelays[51]=0; unit.frameDelays[52]=0; unit.frameDelays[53]=0; unit.frameDelays[54]=0; unit.frameDelays[55]=0; unit.frameDelays[56]=0; unit.frameDelays[57]=0; unit.frameDelays[58]=0; unit.frameDelays[59]=0; unit.frameDelays[60]=0; unit.frameDelays[61]=0; unit.frameDelays[62]=0; unit.frameDelays[63]=0; unit.frameDelays[64]=0; unit.frameDelays[65]=0; unit.frameDelays[66]=0; unit.frameDelays[67]=0; unit.frameDelays[68]=0; unit.frameDelays[69]=0; unit.frameDelays[70]=0; unit.frameDelays[71]=0; unit.frameDelays[72]=0; unit.frameDelays[73]=0; unit.frameDelays[74]=0; unit.frameDelays[75]=0; unit.frameDelays[76]=0; unit.frameDelays[77]=0; unit.frameDelays[78]=0; unit.frameDelays[79]=0; unit.frameDelays[80]=0; unit.frameDelays[81]=0; unit.frameDelays[82]=0; unit.frameDelays[83]=0; unit.frameDelays[84]=0; unit.frameDelays[85]=0; unit.frameDelays[86]=0; unit.frameDelays[87]=0; unit.frameDelays[88]=0; unit.frameDelays[89]=0; unit.frameDelays[90]=0; unit.frameDelays[91]=0; unit.frameDelays[92]=0; unit.frameDelays[93]=0; unit.frameDelays[94]=0;
	// Entries 100 to 108 follow 2*(i - 99), so index 100 holds 2 and index 108 holds 18. The run
	// ends at 18; from 109 on the values are zero again.
	unit.frameDelays[95]=0; unit.frameDelays[96]=0; unit.frameDelays[97]=0; unit.frameDelays[98]=0; unit.frameDelays[99]=0; unit.frameDelays[100]=2; unit.frameDelays[101]=4; unit.frameDelays[102]=6; unit.frameDelays[103]=8; unit.frameDelays[104]=10; unit.frameDelays[105]=12; unit.frameDelays[106]=14; unit.frameDelays[107]=16; unit.frameDelays[108]=18; unit.frameDelays[109]=0; unit.frameDelays[110]=0; unit.frameDelays[111]=0; unit.frameDelays[112]=0; unit.frameDelays[113]=0; unit.frameDelays[114]=0; unit.frameDelays[115]=0; unit.frameDelays[116]=0; unit.frameDelays[117]=0; unit.frameDelays[118]=0;unit.frameDelays[119]=0; unit.frameDelays[120]=0; unit.frameDelays[121]=0; unit.frameDelays[122]=0; unit.frameDelays[123]=0; unit.frameDelays[124]=0; unit.frameDelays[125]=0; unit.frameDelays[126]=0; unit.frameDelays[127]=0; unit.frameDelays[128]=0; unit.frameDelays[129]=0; unit.frameDelays[130]=0; unit.frameDelays[131]=0; unit.frameDelays[132]=0; unit.frameDelays[133]=0; unit.frameDelays[134]=0; unit.frameDelays[135]=0; unit.frameDelays[136]=0; unit.frameDelays[137]=0; unit.frameDelays[138]=0; unit.frameDelays[139]=0; unit.frameDelays[140]=0; unit.frameDelays[141]=0; unit.frameDelays[142]=0; unit.frameDelays[143]=0; unit.frameDelays[144]=0; unit.frameDelays[145]=0; unit.frameDelays[146]=0; unit.frameDelays[147]=0; unit.frameDelays[148]=0; unit.frameDelays[149]=0; unit.frameDelays[150]=0; unit.frameDelays[151]=0; unit.frameDelays[152]=0; unit.frameDelays[153]=0; unit.frameDelays[154]=0; unit.frameDelays[155]=0; unit.frameDelays[156]=0; unit.frameDelays[157]=0;
	// Entries 165 to 183 follow 2 + (i - 165) / 3 with integer division, so each value repeats
	// three times. Index 168 gives 3, and index 183 gives 2 + 18/3 = 8 and is the last of the run.
	unit.frameDelays[158]=0; unit.frameDelays[159]=0; unit.frameDelays[160]=0; unit.frameDelays[161]=0; unit.frameDelays[162]=0; unit.frameDelays[163]=0; unit.frameDelays[164]=0; unit.frameDelays[165]=2; unit.frameDelays[166]=2; unit.frameDelays[167]=2; unit.frameDelays[168]=3; unit.frameDelays[169]=3; unit.frameDelays[170]=3; unit.frameDelays[171]=4; unit.frameDelays[172]=4; unit.frameDelays[173]=4;
	unit.frameDelays[174]=5; unit.frameDelays[175]=5; unit.frameDelays[176]=5; unit.frameDelays[177]=6; unit.frameDelays[178]=6; unit.frameDelays[179]=6; unit.frameDelays[180]=7; unit.frameDelays[181]=7; unit.frameDelays[182]=7; unit.frameDelays[183]=8;
	unit.frameDelays[184]=0; unit.frameDelays[185]=0; unit.frameDelays[186]=0; unit.frameDelays[187]=0; unit.frameDelays[188]=0; unit.frameDelays[189]=0; unit.frameDelays[190]=0; unit.frameDelays[191]=0; unit.frameDelays[192]=0; unit.frameDelays[193]=0; unit.frameDelays[194]=0; unit.frameDelays[195]=0; unit.frameDelays[196]=0; unit.frameDelays[197]=0; unit.frameDelays[198]=0; unit.frameDelays[199]=0; unit.frameDelays[200]=0; unit.frameDelays[201]=0; unit.frameDelays[202]=0; unit.frameDelays[203]=0; unit.frameDelays[204]=0; unit.frameDelays[205]=0; unit.frameDelays[206]=0; unit.frameDelays[207]=0; unit.frameDelays[208]=0; unit.frameDelays[209]=0; unit.frameDelays[210]=0;
	// Entries 215 to 250 follow i - 214, so index 215 holds 1 and index 250 holds 36. Entries 184
	// to 214 and from 251 on are zero.
	unit.frameDelays[211]=0; unit.frameDelays[212]=0; unit.frameDelays[213]=0; unit.frameDelays[214]=0; unit.frameDelays[215]=1; unit.frameDelays[216]=2; unit.frameDelays[217]=3; unit.frameDelays[218]=4; unit.frameDelays[219]=5; unit.frameDelays[220]=6; unit.frameDelays[221]=7; unit.frameDelays[222]=8; unit.frameDelays[223]=9; unit.frameDelays[224]=10; unit.frameDelays[225]=11; unit.frameDelays[226]=12; unit.frameDelays[227]=13; unit.frameDelays[228]=14; unit.frameDelays[229]=15; unit.frameDelays[230]=16; unit.frameDelays[231]=17; unit.frameDelays[232]=18; unit.frameDelays[233]=19; unit.frameDelays[234]=20; unit.frameDelays[235]=21; unit.frameDelays[236]=22; unit.frameDelays[237]=23; unit.frameDelays[238]=24; unit.frameDelays[239]=25; unit.frameDelays[240]=26; unit.frameDelays[241]=27; unit.frameDelays[242]=28; unit.frameDelays[243]=29; unit.frameDelays[244]=30; unit.frameDelays[245]=31; unit.frameDelays[246]=32; unit.frameDelays[247]=33; unit.frameDelays[248]=34; unit.frameDelays[249]=35; unit.frameDelays[250]=36; unit.frameDelays[251]=0; unit.frameDelays[252]=0;
	unit.frameDelays[253]=0; unit.frameDelays[254]=0; unit.frameDelays[255]=0; unit.frameDelays[256]=0; unit.frameDelays[257]=0; unit.frameDelays[258]=0; unit.frameDelays[259]=0; unit.frameDelays[260]=0; unit.frameDelays[261]=0; unit.frameDelays[262]=0; unit.frameDelays[263]=0; unit.frameDelays[264]=0; unit.frameDelays[265]=0; unit.frameDelays[266]=0; unit.frameDelays[267]=0; unit.frameDelays[268]=0; unit.frameDelays[269]=0; unit.frameDelays[270]=0; unit.frameDelays[271]=0; unit.frameDelays[272]=0; unit.frameDelays[273]=0; unit.frameDelays[274]=0; unit.frameDelays[275]=0; unit.frameDelays[276]=0; unit.frameDelays[277]=0; unit.frameDelays[278]=0; unit.frameDelays[279]=0; unit.frameDelays[280]=0; unit.frameDelays[281]=0; unit.frameDelays[282]=0; unit.frameDelays[283]=0; unit.frameDelays[284]=0; unit.frameDelays[285]=0; unit.frameDelays[286]=0; unit.frameDelays[287]=0; unit.frameDelays[288]=0; unit.frameDelays[289]=0; unit.frameDelays[290]=0; unit.frameDelays[291]=0; unit.frameDelays[292]=0; unit.frameDelays[293]=0; unit.frameDelays[294]=0; unit.frameDelays[295]=0; unit.frameDelays[296]=0; unit.frameDelays[297]=0; unit.frameDelays[298]=0; unit.frameDelays[299]=0; unit.frameDelays[300]=0;
	unit.frameDelays[301]=0; unit.frameDelays[302]=0; unit.frameDelays[303]=0; unit.frameDelays[304]=0; unit.frameDelays[305]=0; unit.frameDelays[306]=0; unit.frameDelays[307]=0; unit.frameDelays[308]=0; unit.frameDelays[309]=0; unit.frameDelays[310]=0; unit.frameDelays[311]=0; unit.frameDelays[312]=0; unit.frameDelays[313]=0; unit.frameDelays[314]=0; unit.frameDelays[315]=5; unit.frameDelays[316]=6; unit.frameDelays[317]=0; unit.frameDelays[318]=0; unit.frameDelays[319]=0; unit.frameDelays[320]=0; unit.frameDelays[321]=0; unit.frameDelays[322]=0; unit.frameDelays[323]=0;
	// Indices 325 to 328 hold 20, 47, 70 and 80. They follow no step, so each one has to be edited
	// by hand.
	unit.frameDelays[324]=0; unit.frameDelays[325]=20; unit.frameDelays[326]=47; unit.frameDelays[327]=70; unit.frameDelays[328]=80; unit.frameDelays[329]=0; unit.frameDelays[330]=0; unit.frameDelays[331]=0; unit.frameDelays[332]=0; unit.frameDelays[333]=0; unit.frameDelays[334]=0; unit.frameDelays[335]=0; unit.frameDelays[336]=0; unit.frameDelays[337]=0; unit.frameDelays[338]=0; unit.frameDelays[339]=0; unit.frameDelays[340]=0; unit.ranks[0]=0; unit.ratios[0]=0;
	// Every index with a non-zero frameDelays value also has passable set to 3. Passable is 3 at
	// some other indices as well: 125 to 129, 140 to 148, 320 to 321 and 335 to 340. No value
	// other than 0 and 3 is stored in this table.
	unit.ranks[1]=0; unit.ratios[1]=0; unit.ranks[2]=0; unit.ratios[2]=0; unit.passable[0]=3; unit.passable[1]=3; unit.passable[2]=3; unit.passable[3]=3; unit.passable[4]=3; unit.passable[5]=3; unit.passable[6]=3; unit.passable[7]=3; unit.passable[8]=3; unit.passable[9]=3; unit.passable[10]=3; unit.passable[11]=3;
	unit.passable[12]=3; unit.passable[13]=3; unit.passable[14]=3; unit.passable[15]=3; unit.passable[16]=3; unit.passable[17]=3; unit.passable[18]=3; unit.passable[19]=3; unit.passable[20]=3; unit.passable[21]=3; unit.passable[22]=3; unit.passable[23]=3; unit.passable[24]=3; unit.passable[25]=3; unit.passable[26]=3; unit.passable[27]=3; unit.passable[28]=3; unit.passable[29]=3; unit.passable[30]=3; unit.passable[31]=3; unit.passable[32]=3; unit.passable[33]=3; unit.passable[34]=3; unit.passable[35]=3; unit.passable[36]=0; unit.passable[37]=0; unit.passable[38]=0; unit.passable[39]=0; unit.passable[40]=0; unit.passable[41]=0; unit.passable[42]=0;
	unit.passable[43]=0; unit.passable[44]=0; unit.passable[45]=0; unit.passable[46]=0; unit.passable[47]=0; unit.passable[48]=0; unit.passable[49]=0; unit.passable[50]=0; unit.passable[51]=0; unit.passable[52]=0; unit.passable[53]=0; unit.passable[54]=0; unit.passable[55]=0; unit.passable[56]=0; unit.passable[57]=0; unit.passable[58]=0; unit.passable[59]=0; unit.passable[60]=0; unit.passable[61]=0; unit.passable[62]=0; unit.passable[63]=0; unit.passable[64]=0; unit.passable[65]=0; unit.passable[66]=0; unit.passable[67]=0; unit.passable[68]=0; unit.passable[69]=0; unit.passable[70]=0;
	unit.passable[71]=0; unit.passable[72]=0; unit.passable[73]=0; unit.passable[74]=0; unit.passable[75]=0; unit.passable[76]=0; unit.passable[77]=0; unit.passable[78]=0; unit.passable[79]=0; unit.passable[80]=0; unit.passable[81]=0; unit.passable[82]=0; unit.passable[83]=0; unit.passable[84]=0; unit.passable[85]=0; unit.passable[86]=0; unit.passable[87]=0; unit.passable[88]=0; unit.passable[89]=0; unit.passable[90]=0; unit.passable[91]=0; unit.passable[92]=0; unit.passable[93]=0; unit.passable[94]=0;
	unit.passable[95]=0; unit.passable[96]=0; unit.passable[97]=0; unit.passable[98]=0; unit.passable[99]=0; unit.passable[100]=3; unit.passable[101]=3; unit.passable[102]=3; unit.passable[103]=3; unit.passable[104]=3; unit.passable[105]=3; unit.passable[106]=3; unit.passable[107]=3;
	unit.passable[108]=3; unit.passable[109]=0; unit.passable[110]=0; unit.passable[111]=0; unit.passable[112]=0; unit.passable[113]=0; unit.passable[114]=0; unit.passable[115]=0; unit.passable[116]=0; unit.passable[117]=0; unit.passable[118]=0; unit.passable[119]=0; unit.passable[120]=0; unit.passable[121]=0; unit.passable[122]=0; unit.passable[123]=0; unit.passable[124]=0; unit.passable[125]=3; unit.passable[126]=3; unit.passable[127]=3; unit.passable[128]=3; unit.passable[129]=3; unit.passable[130]=0; unit.passable[131]=0;
	unit.passable[132]=0; unit.passable[133]=0; unit.passable[134]=0; unit.passable[135]=0; unit.passable[136]=0; unit.passable[137]=0; unit.passable[138]=0; unit.passable[139]=0; unit.passable[140]=3; unit.passable[141]=3; unit.passable[142]=3; unit.passable[143]=3; unit.passable[144]=3; unit.passable[145]=3; unit.passable[146]=3; unit.passable[147]=3;
	unit.passable[148]=3; unit.passable[149]=0; unit.passable[150]=0; unit.passable[151]=0; unit.passable[152]=0; unit.passable[153]=0; unit.passable[154]=0; unit.passable[155]=0; unit.passable[156]=0; unit.passable[157]=0; unit.passable[158]=0; unit.passable[159]=0; unit.passable[160]=0; unit.passable[161]=0; unit.passable[162]=0; unit.passable[163]=0; unit.passable[164]=0; unit.passable[165]=3; unit.passable[166]=3; unit.passable[167]=3;
	unit.passable[168]=3; unit.passable[169]=3; unit.passable[170]=3; unit.passable[171]=3; unit.passable[172]=3; unit.passable[173]=3; unit.passable[174]=3; unit.passable[175]=3; unit.passable[176]=3; unit.passable[177]=3; unit.passable[178]=3; unit.passable[179]=3; unit.passable[180]=3; unit.passable[181]=3; unit.passable[182]=3; unit.passable[183]=3; unit.passable[184]=0; unit.passable[185]=0; unit.passable[186]=0; unit.passable[187]=0;
	unit.passable[188]=0; unit.passable[189]=0; unit.passable[190]=0; unit.passable[191]=0; unit.passable[192]=0; unit.passable[193]=0; unit.passable[194]=0; unit.passable[195]=0; unit.passable[196]=0; unit.passable[197]=0; unit.passable[198]=0; unit.passable[199]=0; unit.passable[200]=0; unit.passable[201]=0; unit.passable[202]=0; unit.passable[203]=0; unit.passable[204]=0; unit.passable[205]=0; unit.passable[206]=0; unit.passable[207]=0; unit.passable[208]=0; unit.passable[209]=0; unit.passable[210]=0;
	unit.passable[211]=0; unit.passable[212]=0; unit.passable[213]=0; unit.passable[214]=0; unit.passable[215]=3; unit.passable[216]=3; unit.passable[217]=3; unit.passable[218]=3; unit.passable[219]=3; unit.passable[220]=3; unit.passable[221]=3; unit.passable[222]=3; unit.passable[223]=3; unit.passable[224]=3; unit.passable[225]=3; unit.passable[226]=3; unit.passable[227]=3; unit.passable[228]=3; unit.passable[229]=3; unit.passable[230]=3; unit.passable[231]=3; unit.passable[232]=3; unit.passable[233]=3; unit.passable[234]=3; unit.passable[235]=3; unit.passable[236]=3;
	unit.passable[237]=3; unit.passable[238]=3; unit.passable[239]=3; unit.passable[240]=3; unit.passable[241]=3; unit.passable[242]=3; unit.passable[243]=3; unit.passable[244]=3; unit.passable[245]=3; unit.passable[246]=3; unit.passable[247]=3; unit.passable[248]=3; unit.passable[249]=3; unit.passable[250]=3; unit.passable[251]=0; unit.passable[252]=0;
	unit.passable[253]=0; unit.passable[254]=0; unit.passable[255]=0; unit.passable[256]=0; unit.passable[257]=0; unit.passable[258]=0; unit.passable[259]=0; unit.passable[260]=0; unit.passable[261]=0; unit.passable[262]=0; unit.passable[263]=0; unit.passable[264]=0; unit.passable[265]=0; unit.passable[266]=0; unit.passable[267]=0; unit.passable[268]=0; unit.passable[269]=0; unit.passable[270]=0; unit.passable[271]=0; unit.passable[272]=0; unit.passable[273]=0; unit.passable[274]=0; unit.passable[275]=0;
	unit.passable[276]=0; unit.passable[277]=0; unit.passable[278]=0; unit.passable[279]=0; unit.passable[280]=0; unit.passable[281]=0; unit.passable[282]=0; unit.passable[283]=0; unit.passable[284]=0; unit.passable[285]=0; unit.passable[286]=0; unit.passable[287]=0; unit.passable[288]=0; unit.passable[289]=0; unit.passable[290]=0; unit.passable[291]=0; unit.passable[292]=0; unit.passable[293]=0; unit.passable[294]=0;
	unit.passable[295]=0; unit.passable[296]=0; unit.passable[297]=0; unit.passable[298]=0; unit.passable[299]=0; unit.passable[300]=0; unit.passable[301]=0; unit.passable[302]=0; unit.passable[303]=0; unit.passable[304]=0; unit.passable[305]=0; unit.passable[306]=0; unit.passable[307]=0; unit.passable[308]=0; unit.passable[309]=0; unit.passable[310]=0; unit.passable[311]=0; unit.passable[312]=0; unit.passable[313]=0; unit.passable[314]=0; unit.passable[315]=3; unit.passable[316]=3; unit.passable[317]=0; unit.passable[318]=0; unit.passable[319]=0; unit.passable[320]=3; unit.passable[321]=3; unit.passable[322]=0; unit.passable[323]=0; unit.passable[324]=0;
	// lanesX gets exactly three entries, in the order 5, 6, 1.
	unit.passable[325]=3; unit.passable[326]=3; unit.passable[327]=3; unit.passable[328]=3; unit.passable[329]=0; unit.passable[330]=0; unit.passable[331]=0; unit.passable[332]=0; unit.passable[333]=0; unit.passable[334]=0; unit.passable[335]=3; unit.passable[336]=3; unit.passable[337]=3; unit.passable[338]=3; unit.passable[339]=3; unit.passable[340]=3; unit.lanesX[0]=5; unit.lanesX[1]=6; unit.lanesX[2]=1; 
	// dirFlags is 1 for indices 0 to 41 and 0 for indices 42 to 69.
	unit.dirFlags[0]=1;
	unit.dirFlags[1]=1; unit.dirFlags[2]=1;
	unit.dirFlags[3]=1; unit.dirFlags[4]=1; unit.dirFlags[5]=1; unit.dirFlags[6]=1; unit.dirFlags[7]=1; unit.dirFlags[8]=1; unit.dirFlags[9]=1; unit.dirFlags[10]=1; unit.dirFlags[11]=1; unit.dirFlags[12]=1; unit.dirFlags[13]=1; unit.dirFlags[14]=1; unit.dirFlags[15]=1; unit.dirFlags[16]=1; unit.dirFlags[17]=1; unit.dirFlags[18]=1; unit.dirFlags[19]=1; unit.dirFlags[20]=1;
	unit.dirFlags[21]=1; unit.dirFlags[22]=1; unit.dirFlags[23]=1; unit.dirFlags[24]=1; unit.dirFlags[25]=1; unit.dirFlags[26]=1; unit.dirFlags[27]=1; unit.dirFlags[28]=1; unit.dirFlags[29]=1; unit.dirFlags[30]=1; unit.dirFlags[31]=1; unit.dirFlags[32]=1; unit.dirFlags[33]=1; unit.dirFlags[34]=1; unit.dirFlags[35]=1; unit.dirFlags[36]=1; unit.dirFlags[37]=1; unit.dirFlags[38]=1; unit.dirFlags[39]=1; unit.dirFlags[40]=1; unit.dirFlags[41]=1; unit.dirFlags[42]=0;
	// states holds only 0, 1 and 2. The value 1 appears only at indices 3, 82 and 91.
	unit.dirFlags[43]=0; unit.dirFlags[44]=0; unit.dirFlags[45]=0; unit.dirFlags[46]=0; unit.dirFlags[47]=0; unit.dirFlags[48]=0; unit.dirFlags[49]=0; unit.dirFlags[50]=0; unit.dirFlags[51]=0; unit.dirFlags[52]=0; unit.dirFlags[53]=0; unit.dirFlags[54]=0; unit.dirFlags[55]=0; unit.dirFlags[56]=0; unit.dirFlags[57]=0; unit.dirFlags[58]=0; unit.dirFlags[59]=0; unit.dirFlags[60]=0; unit.dirFlags[61]=0; unit.dirFlags[62]=0; unit.dirFlags[63]=0; unit.dirFlags[64]=0; unit.dirFlags[65]=0; unit.dirFlags[66]=0; unit.dirFlags[67]=0; unit.dirFlags[68]=0; unit.dirFlags[69]=0; unit.states[0]=2;
	unit.states[1]=2; unit.states[2]=2; unit.states[3]=1; unit.states[4]=2; unit.states[5]=0; unit.states[6]=0; unit.states[7]=0; unit.states[8]=0; unit.states[9]=2;
	unit.states[10]=2; unit.states[11]=2; unit.states[12]=2; unit.states[13]=2; unit.states[14]=2; unit.states[15]=0; unit.states[16]=0; unit.states[17]=0;
 unit.states[18]=2; unit.states[19]=2; unit.states[20]=2; unit.states[21]=0; unit.states[22]=0; unit.states[23]=0; unit.states[24]=0; unit.states[25]=0; unit.states[26]=0;
  unit.states[27]=0; unit.states[28]=0; unit.states[29]=0; unit.states[30]=0; unit.states[31]=0; unit.states[32]=0; unit.states[33]=0; unit.states[34]=0; unit.states[35]=0; unit.states[36]=0; unit.states[37]=0; unit.states[38]=0; unit.states[39]=0; unit.states[40]=0; unit.states[41]=0; unit.states[42]=0; unit.states[43]=0; unit.states[44]=0; unit.states[45]=0; unit.states[46]=0; unit.states[47]=0; unit.states[48]=0; unit.states[49]=0; unit.states[50]=0; unit.states[51]=0; unit.states[52]=0; unit.states[53]=0; unit.states[54]=0; unit.states[55]=0; unit.states[56]=0; unit.states[57]=0; unit.states[58]=0; unit.states[59]=0; unit.states[60]=0; unit.states[61]=0;
 unit.states[62]=0; unit.states[63]=2; unit.states[64]=2; unit.states[65]=2; unit.states[66]=2; unit.states[67]=2; unit.states[68]=2; unit.states[69]=2; unit.states[70]=2; unit.states[71]=2; unit.states[72]=2; unit.states[73]=2; unit.states[74]=2; unit.states[75]=2; unit.states[76]=2; unit.states[77]=2; unit.states[78]=2; unit.states[79]=2; unit.states[80]=2; unit.states[81]=2; unit.states[82]=1; unit.states[83]=2; unit.states[84]=0; unit.states[85]=0; unit.states[86]=2; unit.states[87]=0; unit.states[88]=0; unit.states[89]=0; unit.states[90]=0; unit.states[91]=1; unit.states[92]=0; unit.states[93]=0; unit.states[94]=0;
 unit.states[95]=0; unit.states[96]=0; unit.states[97]=0; unit.states[98]=0; unit.states[99]=0; unit.states[100]=0; unit.states[101]=0; unit.states[102]=0; unit.states[103]=0; unit.states[104]=0; unit.states[105]=0; unit.states[106]=0; unit.states[107]=0; unit.states[108]=0; unit.states[109]=0; unit.states[110]=0; unit.states[111]=0; unit.states[112]=0; unit.states[113]=0; unit.states[114]=0; unit.states[115]=0; unit.states[116]=0; unit.states[117]=0; unit.states[118]=0; unit.states[119]=0; unit.states[120]=0; unit.states[121]=0; unit.states[122]=0; unit.states[123]=2; unit.states[124]=2; unit.states[125]=2; unit.states[126]=2;
  unit.states[127]=2; unit.states[128]=2; unit.states[129]=2; unit.states[130]=2; unit.states[131]=2; unit.states[132]=0; unit.states[133]=0; unit.states[134]=0; unit.states[135]=0; unit.states[136]=0; unit.states[137]=0; unit.states[138]=0; unit.states[139]=0; unit.states[140]=0; unit.states[141]=0; unit.states[142]=0; unit.states[143]=0; unit.states[144]=0; unit.states[145]=0;
  // Only records 0 and 1 get a non-negative cellIndex and a kind. From index 2 on, only cellIndex
  // is set, to -1, so kind keeps whatever value the Settings constructor gave it.
  unit.states[146]=0; unit.states[147]=0; unit.states[148]=0; unit.states[149]=0; unit.states[150]=0; unit.states[151]=0; unit.states[152]=0; unit.states[153]=0; unit.states[154]=0; unit.states[155]=0; unit.states[156]=0; unit.states[157]=0; unit.states[158]=0; unit.states[159]=0; unit.states[160]=0; unit.states[161]=0; unit.states[162]=0; unit.states[163]=0; unit.states[164]=0; unit.states[165]=0; unit.states[166]=0; unit.states[167]=0; unit.states[168]=0; unit.states[169]=0; unit.records[0].cellIndex=170; unit.records[0].kind=3; unit.records[1].cellIndex=171;
  unit.records[1].kind=5; unit.records[2].cellIndex=-1; unit.records[3].cellIndex=-1; unit.records[4].cellIndex=-1; unit.records[5].cellIndex=-1; unit.records[6].cellIndex=-1; unit.records[7].cellIndex=-1; unit.records[8].cellIndex=-1; unit.records[9].cellIndex=-1; unit.records[10].cellIndex=-1;
  unit.records[11].cellIndex=-1; unit.records[12].cellIndex=-1; unit.records[13].cellIndex=-1; unit.records[14].cellIndex=-1; unit.records[15].cellIndex=-1; unit.records[16].cellIndex=-1; unit.records[17].cellIndex=-1; unit.records[18].cellIndex=-1; unit.records[19].cellIndex=-1; unit.records[20].cellIndex=-1; unit.records[21].cellIndex=-1; unit.records[22].cellIndex=-1; unit.records[23].cellIndex=-1; unit.records[24].cellIndex=-1; unit.records[25].cellIndex=-1; unit.records[26].cellIndex=-1; unit.records[27].cellIndex=-1; unit.records[28].cellIndex=-1; unit.records[29].cellIndex=-1; unit.records[30].cellIndex=-1; unit.records[31].cellIndex=-1; unit.records[32].cellIndex=-1; unit.records[33].cellIndex=-1;
  unit.records[34].cellIndex=-1; unit.records[35].cellIndex=-1; unit.records[36].cellIndex=-1; unit.records[37].cellIndex=-1; unit.records[38].cellIndex=-1; unit.records[39].cellIndex=-1; unit.records[40].cellIndex=-1; unit.records[41].cellIndex=-1; unit.records[42].cellIndex=-1;
  unit.records[43].cellIndex=-1; unit.records[44].cellIndex=-1; unit.records[45].cellIndex=-1; unit.records[46].cellIndex=-1; unit.records[47].cellIndex=-1; unit.records[48].cellIndex=-1; unit.records[49].cellIndex=-1; unit.records[50].cellIndex=-1; unit.records[51].cellIndex=-1;
  unit.records[52].cellIndex=-1; unit.records[53].cellIndex=-1; unit.records[54].cellIndex=-1; unit.records[55].cellIndex=-1; unit.records[56].cellIndex=-1; unit.records[57].cellIndex=-1; unit.records[58].cellIndex=-1; unit.records[59].cellIndex=-1; unit.records[60].cellIndex=-1;
  unit.records[61].cellIndex=-1; unit.records[62].cellIndex=-1; unit.records[63].cellIndex=-1; unit.records[64].cellIndex=-1; unit.records[65].cellIndex=-1; unit.records[66].cellIndex=-1; unit.records[67].cellIndex=-1; unit.records[68].cellIndex=-1; unit.records[69].cellIndex=-1;
  unit.records[70].cellIndex=-1; unit.records[71].cellIndex=-1; unit.records[72].cellIndex=-1; unit.records[73].cellIndex=-1; unit.records[74].cellIndex=-1; unit.records[75].cellIndex=-1; unit.records[76].cellIndex=-1; unit.records[77].cellIndex=-1; unit.records[78].cellIndex=-1;
  unit.records[79].cellIndex=-1; unit.records[80].cellIndex=-1; unit.records[81].cellIndex=-1; unit.records[82].cellIndex=-1;
unit.records[83].cellIndex=-1; unit.records[84].cellIndex=-1; unit.records[85].cellIndex=-1; unit.records[86].cellIndex=-1; unit.records[87].cellIndex=-1;
unit.records[88].cellIndex=-1; unit.records[89].cellIndex=-1; unit.records[90].cellIndex=-1; unit.records[91].cellIndex=-1;
unit.records[92].cellIndex=-1; unit.records[93].cellIndex=-1; unit.records[94].cellIndex=-1; unit.records[95].cellIndex=-1;
unit.records[96].cellIndex=-1; unit.records[97].cellIndex=-1; unit.records[98].cellIndex=-1; unit.records[99].cellIndex=-1;
unit.records[100].cellIndex=-1; unit.records[101].cellIndex=-1; unit.records[102].cellIndex=-1; unit.records[103].cellIndex=-1;
unit.records[104].cellIndex=-1; unit.records[105].cellIndex=-1; unit.records[106].cellIndex=-1; unit.records[107].cellIndex=-1;
unit.records[108].cellIndex=-1; unit.records[109].cellIndex=-1; unit.records[110].cellIndex=-1; unit.records[111].cellIndex=-1;
unit.records[112].cellIndex=-1; unit.records[113].cellIndex=-1; unit.records[114].cellIndex=-1; unit.records[115].cellIndex=-1;
unit.records[116].cellIndex=-1; unit.records[117].cellIndex=-1; unit.records[118].cellIndex=-1; unit.records[119].cellIndex=-1;
unit.records[120].cellIndex=-1; unit.records[121].cellIndex=-1; unit.records[122].cellIndex=-1; unit.records[123].cellIndex=-1;
unit.records[124].cellIndex=-1; unit.records[125].cellIndex=-1; unit.records[126].cellIndex=-1; unit.records[127].cellIndex=-1;
// The cell indices are stored out of numeric order, as 201, 203, 202. Code that looks cells up by
// position gets that order.
unit.cells[0].cellIndex=201; unit.cells[1].cellIndex=203; unit.cells[2].cellIndex=202;
// Entries 0 to 20 hold non-negative values in no sorted order, and entries 21 to 127 hold -1. A
// loop that stops at the first -1 therefore sees exactly 21 values.
unit.exits[0]=64; unit.exits[1]=54; unit.exits[2]=59; unit.exits[3]=73; unit.exits[4]=78; unit.exits[5]=83; unit.exits[6]=92; unit.exits[7]=125; unit.exits[8]=130;
unit.exits[9]=135; unit.exits[10]=145; unit.exits[11]=50; unit.exits[12]=74; unit.exits[13]=69; unit.exits[14]=65; unit.exits[15]=60; unit.exits[16]=93; unit.exits[17]=105; unit.exits[18]=136; unit.exits[19]=88;
unit.exits[20]=90; unit.exits[21]=-1; unit.exits[22]=-1; unit.exits[23]=-1; unit.exits[24]=-1; unit.exits[25]=-1;
unit.exits[26]=-1; unit.exits[27]=-1; unit.exits[28]=-1; unit.exits[29]=-1;
unit.exits[30]=-1; unit.exits[31]=-1; unit.exits[32]=-1; unit.exits[33]=-1; unit.exits[34]=-1; unit.exits[35]=-1; unit.exits[36]=-1; unit.exits[37]=-1; unit.exits[38]=-1; unit.exits[39]=-1; unit.exits[40]=-1;
unit.exits[41]=-1; unit.exits[42]=-1; unit.exits[43]=-1; unit.exits[44]=-1; unit.exits[45]=-1; unit.exits[46]=-1; unit.exits[47]=-1; unit.exits[48]=-1; unit.exits[49]=-1; unit.exits[50]=-1; unit.exits[51]=-1; unit.exits[52]=-1; unit.exits[53]=-1; unit.exits[54]=-1; unit.exits[55]=-1; unit.exits[56]=-1; unit.exits[57]=-1;
unit.exits[58]=-1; unit.exits[59]=-1; unit.exits[60]=-1; unit.exits[61]=-1; unit.exits[62]=-1; unit.exits[63]=-1; unit.exits[64]=-1; unit.exits[65]=-1; unit.exits[66]=-1;
unit.exits[67]=-1; unit.exits[68]=-1; unit.exits[69]=-1; unit.exits[70]=-1; unit.exits[71]=-1; unit.exits[72]=-1; unit.exits[73]=-1; unit.exits[74]=-1; unit.exits[75]=-1; unit.exits[76]=-1; unit.exits[77]=-1; unit.exits[78]=-1; unit.exits[79]=-1; unit.exits[80]=-1; unit.exits[81]=-1; unit.exits[82]=-1; unit.exits[83]=-1; unit.exits[84]=-1; unit.exits[85]=-1; unit.exits[86]=-1; unit.exits[87]=-1;
unit.exits[88]=-1; unit.exits[89]=-1; unit.exits[90]=-1; unit.exits[91]=-1; unit.exits[92]=-1; unit.exits[93]=-1; unit.exits[94]=-1; unit.exits[95]=-1; unit.exits[96]=-1;
unit.exits[97]=-1; unit.exits[98]=-1; unit.exits[99]=-1;
unit.exits[100]=-1; unit.exits[101]=-1; unit.exits[102]=-1; unit.exits[103]=-1; unit.exits[104]=-1; unit.exits[105]=-1; unit.exits[106]=-1; unit.exits[107]=-1;
unit.exits[108]=-1; unit.exits[109]=-1; unit.exits[110]=-1; unit.exits[111]=-1; unit.exits[112]=-1; unit.exits[113]=-1; unit.exits[114]=-1; unit.exits[115]=-1;
unit.exits[116]=-1; unit.exits[117]=-1; unit.exits[118]=-1; unit.exits[119]=-1; unit.exits[120]=-1; unit.exits[121]=-1; unit.exits[122]=-1; unit.exits[123]=-1; unit.exits[124]=-1;
unit.exits[125]=-1; unit.exits[126]=-1; unit.exits[127]=-1;
					// Each call builds and returns a fresh Settings object, so changes a caller
					// makes to its fields do not carry over to the result of a later call.
					return unit;
}
}
