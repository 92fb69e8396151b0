<#macro userList key users>
	<#if users?has_content>
		<h4>${languageUtil.get(locale, key)}</h4>

		<ul>
			<#list users as relatedUser>
				<#assign userURL = renderResponse.createRenderURL() />

				${userURL.setParameter("mvcRenderCommandName", "/user/popup")}
				${userURL.setParameter("authValue", relatedUser.getScreenName())}

				<li><a href="${userURL}">${htmlUtil.escape(relatedUser.getFullName())}</a></li>
			</#list>
		</ul>
	</#if>
</#macro>

<#list entries as curUser>
	<div class="user-card">
		<h3>${htmlUtil.escape(curUser.getFullName())}</h3>

		<p class="text-muted">${htmlUtil.escape(curUser.getJobTitle())}</p>

		<p>
			<a href="mailto:${htmlUtil.escapeAttribute(curUser.getEmailAddress())}">${htmlUtil.escape(curUser.getEmailAddress())}</a>
		</p>

		<#if manager??>
			<@userList key="manager" users=[manager] />
		</#if>

		<@userList key="subordinates" users=subordinates![] />
		<@userList key="collegs" users=collegs![] />

		<#if awardsList?has_content>
			<h4>${languageUtil.get(locale, "awards")}</h4>

			<ul>
				<#list awardsList as award>
					<li>${htmlUtil.escape(award.getTitle())}</li>
				</#list>
			</ul>
		</#if>

		<#if activeAreaUserLinkUrls?has_content>
			<h4>${languageUtil.get(locale, "activearea-user-link")}</h4>

			<ul>
				<#list activeAreaUserLinkUrls as activeAreaUrl>
					<li><a href="${htmlUtil.escapeHREF(activeAreaUrl)}" target="_top">${htmlUtil.escape(activeAreaUserLinks[activeAreaUrl?index])}</a></li>
				</#list>
			</ul>
		</#if>
	</div>
</#list>
