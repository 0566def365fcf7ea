/*
 * Builds, entirely in code, a screen that turns a fixed list of SQL templates into editable forms
 * with a live preview. onCreateView assembles a header, a horizontal tab row and a vertical scroll
 * area and positions them with a ConstraintSet. It then creates one tab card per template and
 * opens the first one. Choosing a tab runs selectTab, which recolors the tabs and stores
 * currentTemplate, and then renderSqlContent, which rebuilds the scroll area with one input per
 * field, the preview, a copy button and the usage notes. Each input is tagged with its field id,
 * and every edit or spinner selection calls generateAndDisplaySql. That method reads the inputs
 * back by tag, substitutes them into the template and rewrites the preview view tagged
 * "sql_preview".
 */
package com.gallabex.sql.page3

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.gallabex.sql.R

/**
 * Keeps nothing across view creation: the tab selection and every input value are rebuilt from the
 * static template list and its defaults each time onCreateView runs.
 */
class NotificationsFragment : Fragment() {
    /**
     * The template whose form is currently shown. generateAndDisplaySql reads it instead of taking
     * a parameter, so selectTab must set it before renderSqlContent adds inputs whose listeners
     * can fire. It stays null until the first tab is selected, and while it is null preview
     * updates are skipped.
     */
    private var currentTemplate: SqlTemplate? = null
    /**
     * The vertical LinearLayout inside the ScrollView that renderSqlContent empties and refills.
     * generateSql searches it for inputs by tag, so it must hold only the current template's
     * inputs.
     */
    private lateinit var contentLayout: LinearLayout
    /**
     * Fetched once in onCreateView, before any content is rendered, and used by the click handler
     * of each copy button that renderSqlContent creates.
     */
    private lateinit var clipboardManager: ClipboardManager
    /**
     * A horizontal scroller whose single child is the LinearLayout of tab cards; setupTabs,
     * selectTab and onCreateView all reach the cards through getChildAt(0).
     */
    private lateinit var tabsContainer: HorizontalScrollView

    /**
     * Describes one statement kind. template holds the SQL text with {id} placeholders, each meant
     * to match the id of one entry in fields, and generateSql substitutes fields in list order.
     * type picks the badge color and text, id picks the tab title, and usage is shown verbatim
     * below the preview.
     */
    data class SqlTemplate(
        val id: String,
        val type: String,             // dcl, dml, ddl, dql
        val title: String,
        val description: String,
        val template: String,
        val fields: List<SqlField>,
        val usage: String
    ){

        /**
         * Describes one form input. type selects the widget renderSqlContent builds: "select"
         * gives a Spinner over options, "multiline" a three-line EditText, and "text" or "number"
         * a single EditText. placeholder becomes the hint and defaultValue the initial text or
         * selection. options is read only for select fields; a select field whose options is null
         * gets an empty spinner.
         */
        data class SqlField(
            val id: String,
            val label: String,
            val type: String,              // text, number, select, multiline
            val placeholder: String,
            val defaultValue: String,
            val options: List<String>? = null
        )

        companion object {
        /**
         * The order here is the tab order, and the first entry is shown when the screen opens. In
         * alter-table the action options themselves contain placeholders; because action comes
         * before column_name, data_type, constraint_name and constraint_type in fields, those
         * later substitutions fill them in. In join and groupby a placeholder such as {table1} or
         * {group_columns} occurs twice, and both copies receive the same value.
         */
        val templates = listOf(
            SqlTemplate(
                id = "create-table",
                type = "ddl",
                title = "CREATE TABLE 语句",
                description = "创建数据库中的新表",
                template = "CREATE TABLE {table_name} (\n    {columns}\n);",
                fields = listOf(
                    SqlField("table_name", "表名", "text", "例如：employees", "employees"),
                    SqlField(
                        "columns", "列定义", "multiline", "列名 数据类型 约束", "id INT PRIMARY KEY,\nname VARCHAR(50) NOT NULL"
                    )
                ),
                usage = """功能：创建新表
参数说明：
- table_name: 要创建的表名
- columns: 列定义，包含列名、数据类型和约束

示例：
CREATE TABLE users (
    user_id INT PRIMARY KEY,
    username VARCHAR(50) NOT NULL UNIQUE,
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP
);"""
            ),
            SqlTemplate(
                id = "alter-table",
                type = "ddl",
                title = "ALTER TABLE 语句",
                description = "修改现有表的结构",
                template = "ALTER TABLE {table_name}\n{action};",
                fields = listOf(
                    SqlField("table_name", "表名", "text", "例如：employees", "employees"),
                    SqlField("action", "操作", "select",
                        "选择操作",
                        "ADD COLUMN {column_name} {data_type}",
                        options = listOf(
                            "ADD COLUMN {column_name} {data_type}",
                            "DROP COLUMN {column_name}",
                            "MODIFY COLUMN {column_name} {data_type}",
                            "ADD CONSTRAINT {constraint_name} {constraint_type} ({column_name})"
                        )
                    ),
                    SqlField("column_name", "列名", "text", "例如：department", "department"),
                    SqlField(
                        "data_type", "数据类型", "select",
                        "选择数据类型", "VARCHAR(50)",
                        options = listOf("VARCHAR(255)", "INT", "TEXT", "DATE", "DATETIME", "FLOAT", "BOOLEAN")
                    ),
                    SqlField("constraint_name", "约束名", "text", "例如：uq_department", "uq_department"),
                    SqlField("constraint_type", "约束类型", "text", "例如：UNIQUE", "UNIQUE")
                ),
                usage = """功能：修改表结构
常用操作：
1. 添加列: ALTER TABLE table_name ADD COLUMN column_name datatype;
2. 删除列: ALTER TABLE table_name DROP COLUMN column_name;
3. 修改列数据类型: ALTER TABLE table_name MODIFY COLUMN column_name datatype;
4. 添加约束: ALTER TABLE table_name ADD CONSTRAINT constraint_name constraint_type (column);

示例：
ALTER TABLE employees
ADD COLUMN department VARCHAR(50) NOT NULL;"""
            ),
            SqlTemplate(
                id = "drop-table",
                type = "ddl",
                title = "DROP TABLE 语句",
                description = "删除数据库中的表",
                template = "DROP TABLE {table_name};",
                fields = listOf(
                    SqlField("table_name", "表名", "text", "例如：temp_table", "temp_table")
                ),
                usage = """功能：删除表
参数说明：
- table_name: 要删除的表名

注意事项：
删除表会永久移除表结构和所有数据，操作不可逆

示例：
DROP TABLE old_employees;"""
            ),
            SqlTemplate(
                id = "insert",
                type = "dml",
                title = "INSERT 语句",
                description = "向表中插入新记录",
                template = "INSERT INTO {table_name} ({columns})\nVALUES ({values});",
                fields = listOf(
                    SqlField("table_name", "表名", "text", "例如：employees", "employees"),
                    SqlField("columns", "列名", "text", "列名，逗号分隔", "name, age, department"),
                    SqlField("values", "值", "text", "值，逗号分隔", "'John Doe', 30, 'Sales'")
                ),
                usage = """功能：插入新记录
参数说明：
- table_name: 目标表名
- columns: 要插入数据的列名（逗号分隔）
- values: 要插入的值（逗号分隔）

多行插入示例：
INSERT INTO employees (name, age, department)
VALUES 
    ('John Doe', 30, 'Sales'),
    ('Jane Smith', 28, 'Marketing'),
    ('Bob Johnson', 35, 'Engineering');"""
            ),
            SqlTemplate(
                id = "update",
                type = "dml",
                title = "UPDATE 语句",
                description = "更新表中的现有记录",
                template = "UPDATE {table_name}\nSET {column1} = {value1}, {column2} = {value2}\nWHERE {condition};",
                fields = listOf(
                    SqlField("table_name", "表名", "text", "例如：employees", "employees"),
                    SqlField("column1", "列名1", "text", "例如：salary", "salary"),
                    SqlField("value1", "新值1", "text", "例如：50000", "50000"),
                    SqlField("column2", "列名2（可选）", "text", "例如：position", "position"),
                    SqlField("value2", "新值2（可选）", "text", "例如：'Manager'", "'Manager'"),
                    SqlField("condition", "条件", "text", "例如：id = 101", "id = 101")
                ),
                usage = """功能：更新记录
参数说明：
- table_name: 目标表名
- SET: 设置列的新值（可多列）
- WHERE: 指定要更新的记录（重要：无WHERE条件会更新整表！）

示例：
UPDATE employees
SET salary = 60000, position = 'Senior Developer'
WHERE id = 102;"""
            ),
            SqlTemplate(
                id = "delete",
                type = "dml",
                title = "DELETE 语句",
                description = "从表中删除记录",
                template = "DELETE FROM {table_name}\nWHERE {condition};",
                fields = listOf(
                    SqlField("table_name", "表名", "text", "例如：employees", "employees"),
                    SqlField("condition", "条件", "text", "例如：id = 105", "id = 105")
                ),
                usage = """功能：删除记录
参数说明：
- table_name: 目标表名
- WHERE: 指定要删除的记录（重要：无WHERE条件会删除所有数据！）

示例：
DELETE FROM employees
WHERE status = 'inactive'
AND last_activity < '2022-01-01';"""
            ),
            SqlTemplate(
                id = "select",
                type = "dql",
                title = "SELECT 语句",
                description = "从数据库表中查询数据",
                template = "SELECT {columns}\nFROM {table_name}\nWHERE {where}\nGROUP BY {group_by}\nORDER BY {order_by}\nLIMIT {limit};",
                fields = listOf(
                    SqlField("columns", "选择列", "text", "* 或 列名，逗号分隔", "*"),
                    SqlField("table_name", "表名", "text", "例如：employees", "employees"),
                    SqlField("where", "条件 (WHERE)", "text", "例如：department = 'Sales'", "department = 'Sales'"),
                    SqlField("group_by", "分组 (GROUP BY)", "text", "例如：department", "department"),
                    SqlField(
                        "order_by", "排序 (ORDER BY)", "text", "例如：salary DESC", "salary DESC"
                    ),
                    SqlField("limit", "限制 (LIMIT)", "number", "例如：10", "10")
                ),
                usage = """功能：查询数据
参数说明：
- SELECT: 指定要检索的列（* 表示所有列）
- FROM: 指定要查询的表
- WHERE: 指定查询条件
- GROUP BY: 按列分组
- ORDER BY: 按列排序
- LIMIT: 限制返回行数

示例：
SELECT name, department, AVG(salary) as avg_salary
FROM employees
WHERE hire_date > '2020-01-01'
GROUP BY department
ORDER BY avg_salary DESC
LIMIT 5;"""
            ),
            SqlTemplate(
                id = "join",
                type = "dql",
                title = "JOIN 语句",
                description = "合并两个或多个表的行",
                template = "SELECT {columns}\nFROM {table1}\n{join_type} JOIN {table2}\nON {table1}.{column} = {table2}.{column}\nWHERE {where};",
                fields = listOf(
                    SqlField("columns", "选择列", "text", "例如：orders.id, customers.name", "orders.id, customers.name"),
                    SqlField("table1", "主表", "text", "例如：orders", "orders"),
                    SqlField(
                        "join_type", "连接类型", "select",
                        "选择连接类型", "INNER",
                        options = listOf("INNER", "LEFT", "RIGHT", "FULL")
                    ),
                    SqlField("table2", "连接表", "text", "例如：customers", "customers"),
                    SqlField("column", "连接列", "text", "例如：customer_id", "customer_id"),
                    SqlField("where", "条件 (WHERE)", "text", "例如：orders.total > 100", "orders.total > 100")
                ),
                usage = """功能：表连接
连接类型：
- INNER JOIN: 返回两个表匹配的行
- LEFT JOIN: 返回左表所有行，右表匹配行
- RIGHT JOIN: 返回右表所有行，左表匹配行
- FULL JOIN: 返回所有匹配和不匹配的行

示例：
SELECT orders.id, customers.name, orders.total
FROM orders
INNER JOIN customers ON orders.customer_id = customers.id
WHERE orders.date > '2023-01-01';"""
            ),
            SqlTemplate(
                id = "groupby",
                type = "dql",
                title = "GROUP BY 语句",
                description = "将行分组到汇总行",
                template = "SELECT {group_columns}, {aggregate_functions}\nFROM {table_name}\nWHERE {condition}\nGROUP BY {group_columns}\nHAVING {having_condition}\nORDER BY {order_columns};",
                fields = listOf(
                    SqlField("group_columns", "分组列", "text", "例如：department", "department"),
                    SqlField(
                        "aggregate_functions", "聚合函数", "text", "例如：COUNT(*), AVG(salary)", "COUNT(*), AVG(salary)"
                    ),
                    SqlField("table_name", "表名", "text", "例如：employees", "employees"),
                    SqlField(
                        "condition", "条件 (WHERE)", "text", "例如：hire_date > \"2020-01-01\"", "hire_date > \"2020-01-01\""
                    ),
                    SqlField(
                        "having_condition", "分组后条件 (HAVING)", "text", "例如：AVG(salary) > 50000", "AVG(salary) > 50000"
                    ),
                    SqlField("order_columns", "排序 (ORDER BY)", "text", "例如：AVG(salary) DESC", "AVG(salary) DESC")
                ),
                usage = """功能：分组汇总
参数说明：
- GROUP BY: 按指定列分组
- 聚合函数: COUNT(), SUM(), AVG(), MAX(), MIN()
- HAVING: 对分组结果进行过滤（类似WHERE但用于聚合结果）

示例：
SELECT department, COUNT(*) as num_employees, AVG(salary) as avg_salary
FROM employees
GROUP BY department
HAVING AVG(salary) > 50000
ORDER BY avg_salary DESC;"""
            ),
            SqlTemplate(
                id = "grant",
                type = "dcl",
                title = "GRANT 语句",
                description = "授予用户数据库访问权限",
                template = "GRANT {privileges}\nON {object}\nTO {user};",
                fields = listOf(
                    SqlField("privileges", "权限", "text", "例如：SELECT, INSERT", "SELECT, INSERT"),
                    SqlField("object", "对象", "text", "例如：database.table", "company_db.*"),
                    SqlField("user", "用户名", "text", "例如：john_doe", "analyst_user")
                ),
                usage = """功能：授予权限
常用权限：
- SELECT: 查询数据
- INSERT: 插入数据
- UPDATE: 更新数据
- DELETE: 删除数据
- ALL PRIVILEGES: 所有权限

示例：
GRANT SELECT, INSERT, UPDATE
ON company_db.*
TO analyst_user;"""
            ),
            SqlTemplate(
                id = "revoke",
                type = "dcl",
                title = "REVOKE 语句",
                description = "撤销用户权限",
                template = "REVOKE {privileges}\nON {object}\nFROM {user};",
                fields = listOf(
                    SqlField("privileges", "权限", "text", "例如：SELECT, INSERT", "SELECT, INSERT"),
                    SqlField("object", "对象", "text", "例如：database.table", "company_db.*"),
                    SqlField("user", "用户名", "text", "例如：john_doe", "analyst_user")
                ),
                usage = """功能：撤销用户权限
示例：
REVOKE UPDATE
ON company_db.*
FROM analyst_user;"""
            )
        )
        }
    }

    /**
     * Builds the tree in a fixed order: the root, then the header, tab row and scroll area, then
     * the constraints, then the tab cards, and finally the first template. contentLayout and
     * tabsContainer are lateinit and must be assigned before setupTabs and renderSqlContent touch
     * them.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = ConstraintLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(ContextCompat.getColor(context, R.color.background))
        }

        clipboardManager = requireContext().getSystemService(ClipboardManager::class.java)

        // The header, tab row and scroll area each receive a generated id in their factory
        // methods. ConstraintSet.clone expects every child of the ConstraintLayout to have an id,
        // and each connect call below refers to those ids.
        val header = createHeader()
        root.addView(header)

        tabsContainer = createTabsContainer()
        root.addView(tabsContainer)

        // 创建可滚动区域
        val scrollView = createContentContainer()
        root.addView(scrollView)

        // 获取contentLayout
        contentLayout = scrollView.getChildAt(0) as LinearLayout

        // 应用约束
        ConstraintSet().apply {
            // Copies the layout parameters the three children already have, so the connections
            // below are layered on top of them before applyTo writes the result back.
            clone(root)

            // 顶部区域约束
            connect(header.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(header.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(header.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            constrainHeight(header.id, ConstraintSet.WRAP_CONTENT)
            // A MATCH_CONSTRAINT width with both START and END connected to the parent stretches
            // the header across the full width.
            constrainWidth(header.id, ConstraintSet.MATCH_CONSTRAINT)

            // The 16 here is a margin in raw pixels, not dp, leaving a gap between the header and
            // the tab row.
            connect(tabsContainer.id, ConstraintSet.TOP, header.id, ConstraintSet.BOTTOM, 16)
            connect(tabsContainer.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(tabsContainer.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            constrainHeight(tabsContainer.id, ConstraintSet.WRAP_CONTENT)
            constrainWidth(tabsContainer.id, ConstraintSet.MATCH_CONSTRAINT)

            // 滚动区域约束
            connect(scrollView.id, ConstraintSet.TOP, tabsContainer.id, ConstraintSet.BOTTOM, 16)
            connect(scrollView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(scrollView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 16)
            connect(scrollView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 16)
            // The scroll area fills the space between the tab row and the parent bottom, inset
            // 16 px on each side.
            constrainHeight(scrollView.id, ConstraintSet.MATCH_CONSTRAINT)
            constrainWidth(scrollView.id, ConstraintSet.MATCH_CONSTRAINT)
        }.applyTo(root)

        // 初始化
        setupTabs()

        // 默认显示第一个模版
        if (SqlTemplate.templates.isNotEmpty()) {
            // setupTabs has just added one card per template, in list order, so child 0 of the tab
            // row is the card for templates.first(). The isNotEmpty check keeps getChildAt(0) from
            // returning null and failing the cast. selectTab runs before renderSqlContent so that
            // currentTemplate is already set when the new inputs' listeners read it.
            val firstTab = (tabsContainer.getChildAt(0) as LinearLayout).getChildAt(0) as CardView
            selectTab(firstTab, SqlTemplate.templates.first())
            renderSqlContent(SqlTemplate.templates.first())
        }

        // Until this method returns, the fragment's view property is null, so any
        // generateAndDisplaySql call made during it updates nothing. The initial preview text
        // comes from the generateSql call inside renderSqlContent instead.
        return root
    }

    // ------------------- 创建UI组件 -------------------
    private fun createHeader(): TextView {
        // The padding values here are raw pixels, unlike the dp-converted padding used through
        // dpToPx elsewhere.
        return TextView(requireContext()).apply {
            id = View.generateViewId()
            text = "SQL语句生成器与指南"
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 20f
            gravity = Gravity.CENTER
            setPadding(0, 32, 0, 32)
            setBackgroundColor(ContextCompat.getColor(context, R.color.card_background))
        }
    }

    /**
     * Returns the scroller already holding an empty horizontal LinearLayout, which setupTabs fills
     * later. isFillViewport stretches that layout to at least the visible width when the tabs
     * together are narrower than the screen.
     */
    private fun createTabsContainer(): HorizontalScrollView {
        return HorizontalScrollView(requireContext()).apply {
            id = View.generateViewId()
            setPadding(8, 8, 8, 8)
            isFillViewport = true
            setBackgroundColor(ContextCompat.getColor(context, R.color.card_background))

            val tabsLayout = LinearLayout(context).apply {
                id = View.generateViewId()
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            addView(tabsLayout)
        }
    }

    /**
     * Returns a ScrollView holding exactly one vertical LinearLayout, which onCreateView pulls out
     * with getChildAt(0) and stores in the contentLayout field. The local val below shadows that
     * field and is not the field itself.
     */
    private fun createContentContainer(): ScrollView {
        return ScrollView(requireContext()).apply {
            id = View.generateViewId()
            setPadding(16, 16, 16, 16)
            setBackgroundColor(ContextCompat.getColor(context, R.color.card_background))
            elevation = 8f
            isVerticalScrollBarEnabled = true

            // 创建内部布局容器
            val contentLayout = LinearLayout(context).apply {
                id = View.generateViewId()
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // This inner padding goes through dpToPx, while the ScrollView's own padding of 16
                // above is in raw pixels.
                setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
            }
            addView(contentLayout)
        }
    }

    // ------------------- Tab管理 -------------------
    private fun setupTabs() {
        // Clearing the row before adding cards means a second call does not duplicate tabs, and
        // each card's child index equals its template's index in templates.
        val tabsLayout = tabsContainer.getChildAt(0) as LinearLayout
        tabsLayout.removeAllViews()

        // 添加所有标签
        SqlTemplate.templates.forEach { template ->
            tabsLayout.addView(createTabCard(template))
        }
    }

    /**
     * Builds a card containing one LinearLayout with exactly two TextViews, the title first and
     * the badge second. selectTab depends on that structure: it treats child 0 of the card as the
     * LinearLayout and index 0 within it as the title. A click selects the card and then rebuilds
     * the form for its template, in that order.
     */
    private fun createTabCard(template: SqlTemplate): CardView {
        val card = CardView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(40)
            ).apply {
                setMargins(4, 4, 4, 4)
            }
            radius = 20f
            setCardBackgroundColor(ContextCompat.getColor(context, R.color.tab_inactive))
            elevation = 4f
        }

        // This inner layout fills the card's 40 dp height and centers the title and badge inside
        // it.
        val horizontalLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            gravity = Gravity.CENTER
            setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
        }

        val titleText = TextView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, dpToPx(8), 0)
            }
            text = getTabTitle(template.id)
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 14f
        }

        val badge = TextView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The type is shown upper-cased, so "ddl" appears as "DDL".
            text = template.type.uppercase()
            textSize = 10f
            setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2))
            background = ContextCompat.getDrawable(context, R.drawable.badge_background)
            setTextColor(Color.WHITE)
            // Tints the badge drawable with the color getBadgeColor picks for the type; for
            // example, dml maps to R.color.badge_dml.
            background?.setTint(getBadgeColor(template.type))
        }

        horizontalLayout.addView(titleText)
        horizontalLayout.addView(badge)
        card.addView(horizontalLayout)

        card.setOnClickListener {
            selectTab(card, template)
            renderSqlContent(template)
        }

        return card
    }

    /**
     * Multiplies by the screen density and truncates toward zero. With density 2.75, 8 dp gives
     * 22.0, so 22 px; with density 1.5, 3 dp gives 4.5, so 4 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Maps a template id to its short tab label. An id not listed here produces an empty title
     * text beside the badge.
     */
    private fun getTabTitle(id: String): String {
        return when (id) {
            "create-table" -> "CREATE TABLE"
            "alter-table" -> "ALTER TABLE"
            "drop-table" -> "DROP TABLE"
            "insert" -> "INSERT"
            "update" -> "UPDATE"
            "delete" -> "DELETE"
            "select" -> "SELECT"
            "join" -> "JOIN"
            "groupby" -> "GROUP BY"
            "grant" -> "GRANT"
            "revoke" -> "REVOKE"
            else -> ""
        }
    }

    /**
     * Any type other than the four listed falls back to Color.GRAY.
     */
    private fun getBadgeColor(type: String): Int {
        return when (type) {
            "ddl" -> ContextCompat.getColor(requireContext(), R.color.badge_ddl)
            "dml" -> ContextCompat.getColor(requireContext(), R.color.badge_dml)
            "dql" -> ContextCompat.getColor(requireContext(), R.color.badge_dql)
            "dcl" -> ContextCompat.getColor(requireContext(), R.color.badge_dcl)
            else -> Color.GRAY
        }
    }

    /**
     * Resets every card to the inactive background, setting the first TextView to text_primary and
     * the rest to white. It then paints the chosen card with tab_active and all of its TextViews
     * white, and finally records template as currentTemplate. Casting every child to CardView, and
     * child 0 of each card to LinearLayout, relies on the layout built by createTabCard.
     */
    private fun selectTab(selectedCard: CardView, template: SqlTemplate) {
        // 重置所有标签状态
        val tabsLayout = tabsContainer.getChildAt(0) as LinearLayout
        for (i in 0 until tabsLayout.childCount) {
            val card = tabsLayout.getChildAt(i) as CardView
            card.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.tab_inactive))

            // 恢复文字颜色
            val cardLayout = card.getChildAt(0) as LinearLayout
            for (j in 0 until cardLayout.childCount) {
                val child = cardLayout.getChildAt(j)
                if (child is TextView) {
                    // 第一个TextView是标题，保持原色
                    if (j == 0) {
                        child.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                    } else {
                        // 第二个TextView是徽章，恢复默认颜色
                        child.setTextColor(Color.WHITE)
                    }
                }
            }
        }

        // 设置选中状态
        selectedCard.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.tab_active))

        // 设置选中标签的文字颜色 - 保持白色
        val cardLayout = selectedCard.getChildAt(0) as LinearLayout
        // This loop also turns the selected card's title white, overriding the text_primary color
        // the reset loop just gave it.
        for (i in 0 until cardLayout.childCount) {
            val child = cardLayout.getChildAt(i)
            if (child is TextView) {
                child.setTextColor(Color.WHITE) // 永远保持白色
            }
        }

        // This must happen before renderSqlContent, because the inputs it creates call
        // generateAndDisplaySql, which reads currentTemplate.
        currentTemplate = template
    }

    // ------------------- 内容渲染 -------------------
    private fun renderSqlContent(template: SqlTemplate) {
        // Removing the previous template's views is needed for correct output. generateSql finds
        // inputs by tag, so a leftover input with the same field id, such as table_name, would
        // otherwise be found instead of the new one.
        contentLayout.removeAllViews()

        // 标题
        val titleText = TextView(requireContext()).apply {
            text = template.title
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 18f
            setPadding(0, 0, 0, dpToPx(16))
        }
        contentLayout.addView(titleText)

        // 描述
        val descText = TextView(requireContext()).apply {
            text = template.description
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            textSize = 14f
            setPadding(0, 0, 0, dpToPx(24))
        }
        contentLayout.addView(descText)

        // 输入表单
        template.fields.forEach { field ->
            // 字段标签
            val label = TextView(requireContext()).apply {
                text = field.label
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                textSize = 14f
                setPadding(0, 0, 0, dpToPx(8))
            }
            contentLayout.addView(label)

            // 输入控件
            when (field.type) {
                "select" -> {
                    val spinner = Spinner(requireContext()).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            bottomMargin = dpToPx(16)
                        }
                        background = ContextCompat.getDrawable(context, R.drawable.edittext_background)
                        setPadding(dpToPx(8), 0, dpToPx(8), 0)
                    }
                    // The adapter lists field.options, or nothing when options is null.
                    val adapter = ArrayAdapter(
                        requireContext(),
                        android.R.layout.simple_spinner_item,
                        field.options ?: listOf()
                    ).apply {
                        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    }
                    spinner.adapter = adapter

                    // 设置默认选择 - 使用安全访问
                    if (field.options?.contains(field.defaultValue) == true) {
                        // The default is selected only when it appears in options; otherwise the
                        // spinner stays at position 0. For the alter-table data_type field the
                        // default VARCHAR(50) is not among the options, so VARCHAR(255) is shown
                        // and substituted.
                        spinner.setSelection(field.options.indexOf(field.defaultValue))
                    }

                    // Each selection the spinner reports regenerates the preview through
                    // currentTemplate.
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            generateAndDisplaySql()
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                    // generateSql locates this spinner by its tag, so the tag must equal the field
                    // id that names the placeholder.
                    spinner.tag = field.id
                    contentLayout.addView(spinner)
                }
                "multiline" -> {
                    val editText = EditText(requireContext()).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            bottomMargin = dpToPx(16)
                        }
                        // setLines(3) fixes the height at three lines; the two-line default of the
                        // create-table columns field fits with one line to spare.
                        setLines(3)
                        setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
                        hint = field.placeholder
                        // setText runs before the TextWatcher is attached, so loading the default
                        // value does not trigger a regeneration.
                        setText(field.defaultValue)
                        background = ContextCompat.getDrawable(context, R.drawable.edittext_background)
                        tag = field.id
                        // afterTextChanged fires on each edit, so the whole statement is rebuilt
                        // from all inputs on every keystroke.
                        addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(s: Editable?) {
                                generateAndDisplaySql()
                            }
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                        })
                    }
                    contentLayout.addView(editText)
                }
                "number", "text" -> {
                    // Number fields share this branch and get the same plain EditText as text
                    // fields, with the same tag-based lookup.
                    val editText = EditText(requireContext()).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            bottomMargin = dpToPx(16)
                        }
                        setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
                        hint = field.placeholder
                        setText(field.defaultValue)
                        background = ContextCompat.getDrawable(context, R.drawable.edittext_background)
                        tag = field.id
                        addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(s: Editable?) {
                                generateAndDisplaySql()
                            }
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                        })
                    }
                    contentLayout.addView(editText)
                }
            }
        }

        // 生成的SQL显示
        val sqlLabel = TextView(requireContext()).apply {
            text = "生成的SQL语句"
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 16f
            setPadding(0, dpToPx(8), 0, dpToPx(16))
        }
        contentLayout.addView(sqlLabel)

        // The preview's first text is computed here, after all inputs above have been added to
        // contentLayout, so generateSql already finds them by tag and the defaults appear without
        // any listener firing.
        val sqlDisplay = TextView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(24)
            }
            setBackgroundColor(ContextCompat.getColor(context, R.color.sql_background))
            setTextColor(ContextCompat.getColor(context, R.color.sql_text))
            setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24))
            textSize = 14f
            movementMethod = ScrollingMovementMethod()
            text = generateSql(template)
            typeface = Typeface.MONOSPACE
            // generateAndDisplaySql finds the preview by this tag through the fragment's root
            // view, so no field id may equal "sql_preview".
            tag = "sql_preview"
        }
        contentLayout.addView(sqlDisplay)

        // 复制按钮
        val copyButton = Button(requireContext()).apply {
            text = "复制SQL到剪贴板"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setBackgroundColor(ContextCompat.getColor(context, R.color.button_background))
            setTextColor(Color.WHITE)
            setOnClickListener {
                // Copies whatever the preview currently shows, which generateAndDisplaySql keeps
                // in step with the inputs, rather than generating the statement again.
                clipboardManager.setPrimaryClip(
                    ClipData.newPlainText("SQL", sqlDisplay.text.toString())
                )
                Toast.makeText(requireContext(), "已复制到剪贴板", Toast.LENGTH_SHORT).show()
            }
        }
        contentLayout.addView(copyButton)

        // 用法说明
        val usageHeader = TextView(requireContext()).apply {
            text = "使用说明"
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 16f
            setPadding(0, dpToPx(32), 0, dpToPx(16))
        }
        contentLayout.addView(usageHeader)

        val usageText = TextView(requireContext()).apply {
            text = template.usage
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 14f
            typeface = Typeface.MONOSPACE
            setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
            background = ContextCompat.getDrawable(context, R.drawable.edittext_background)
        }
        contentLayout.addView(usageText)

        // 底部间距
        val bottomSpace = View(requireContext()).apply {
            // A fixed 32 dp spacer below the usage block, so the block does not end flush with the
            // bottom of the scroll area.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(32)
            )
        }
        contentLayout.addView(bottomSpace)
    }

    /**
     * Fills each {id} with the value of the input tagged id, in the order of fields, then strips
     * what is left over. Leftover placeholders are removed entirely, and the second pattern
     * handles UPDATE: with column2 and value2 both empty, the SET line ends in ",  = " before its
     * newline and is cut back to "salary = 50000". That pattern matches only when both are empty,
     * because a non-empty column2 separates the comma from the "=".
     */
    private fun generateSql(template: SqlTemplate): String {
        var sql = template.template
        template.fields.forEach { field ->
            // 从内容布局中查找输入控件（首次渲染时Fragment视图尚未创建）
            val view = contentLayout.findViewWithTag<View>(field.id)
            // An EditText contributes its typed text verbatim, including quotes or an empty
            // string. A Spinner contributes the string form of its selected option. Any other or
            // missing view contributes an empty string.
            val value = when (view) {
                is EditText -> view.text.toString()
                is Spinner -> view.selectedItem.toString()
                else -> ""
            }
            // String.replace swaps every occurrence, and substitution is sequential, so text
            // inserted for an earlier field can carry placeholders for later ones. For alter-table
            // with its defaults, "{action}" becomes "ADD COLUMN {column_name} {data_type}", which
            // later steps turn into "ADD COLUMN department VARCHAR(255)".
            sql = sql.replace("{${field.id}}", value)
        }
        // 清理剩余占位符，以及可选的列和值都留空时剩下的 ", = "
        return sql.replace("\\{[^{}]*?\\}".toRegex(), "").replace(", *= *\n".toRegex(), "\n").trim()
    }

    /**
     * Called from the input listeners. It reads currentTemplate rather than a parameter and finds
     * the preview through the fragment's root view, so it does nothing while either of them is
     * null, for example before onCreateView has returned.
     */
    private fun generateAndDisplaySql() {
        currentTemplate?.let { template ->
            val sql = generateSql(template)
            // 使用安全视图引用
            val sqlDisplay = view?.findViewWithTag<TextView>("sql_preview")
            sqlDisplay?.text = sql
        }
    }
}
