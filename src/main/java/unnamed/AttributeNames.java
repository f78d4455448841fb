package unnamed;

/**
 * Stores the names of character attributes/stats.
 */
public final class AttributeNames {
    /**
     * Pipe-separated so getToken can pick a name by index; order matches attributeNames.
     */
    public static final String attributeList = 
        Display.width < 200 ?

                "生命|灵力|攻击|仙攻|防御|仙防|速度|闪避|命中|暴击|命回|灵回" :

                "生命值|灵力值|攻击力|仙术攻击|防御力|仙术防御|速度|闪避|命中|暴击|生命回复|灵力回复";
}
